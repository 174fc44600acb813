/*
 * Click action that sets the shared delete-dialog flag to true; nothing here resets it.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

private data class ShowDeleteDialogAction(private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showDeleteDialog.value = true
    }
}
