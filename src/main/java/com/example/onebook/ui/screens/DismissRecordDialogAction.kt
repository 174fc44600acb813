package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissRecordDialogAction(
    private val existingPath: String?,
    private val showRecordDialog: MutableState<Boolean>,
    private val recordingPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The dialog always closes first; a path that was already saved is left alone.
        showRecordDialog.value = false
        // Discard an unsaved new recording when there was none before
        if (recordingPath.value != null && existingPath == null) recordingPath.value = null
    }
}
