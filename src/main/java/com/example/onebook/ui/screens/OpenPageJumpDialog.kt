/*
 * A click handler that sets the shared page-jump dialog flag to true, so composables reading it
 * show the dialog.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

private class OpenPageJumpDialog(private val showPageJumpDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPageJumpDialog.value = true
    }
}
