/*
 * Function object that hides the add sheet by setting its shared visibility flag to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class HideAddSheet(
    private val showAddSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddSheet.value = false
    }
}
