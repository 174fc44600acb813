/*
 * No-argument callback that hides the transcribe dialog by setting its shared flag to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissTranscribeDialogAction(
    private val showTranscribeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTranscribeDialog.value = false
    }
}
