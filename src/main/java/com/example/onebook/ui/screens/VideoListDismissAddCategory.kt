/*
 * Function object that closes the add-category dialog and resets its name to empty, so the next
 * opening starts blank.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class VideoListDismissAddCategory(private val showAddCategoryDialog: MutableState<Boolean>, private val newCategoryName: MutableState<String>) : () -> Unit {
    override fun invoke() {
        showAddCategoryDialog.value = false
        newCategoryName.value = ""
    }
}
