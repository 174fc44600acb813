/*
 * Opens the transcribe dialog by setting the shared flag to true, so calling it while the dialog
 * is already open changes nothing.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class ShowTranscribeDialogAction(
    private val showTranscribeDialogState: MutableState<Boolean>
):()->Unit{
    var showTranscribeDialog by showTranscribeDialogState
    override fun invoke() {
        showTranscribeDialog = true
    }
}
