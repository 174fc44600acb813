/*
 * Function object that closes the add sheet and opens the link dialog by flipping two shared
 * Compose state flags.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class AddSheetToLinkDialog(
    private val showAddSheet: MutableState<Boolean>,
    private val showLinkDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddSheet.value = false
        showLinkDialog.value = true
    }
}
