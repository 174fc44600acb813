package com.example.onebook.ui.screens

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState

/**
 * Callback that wraps stopRecording and keeps no state beyond the four holders passed in.
 */
private class StopRecordingAction(
    private val recorder: MutableState<MediaRecorder?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingStartTime: MutableState<Long>,
    private val recordingDuration: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        stopRecording(recorder, isRecording, recordingStartTime, recordingDuration)
    }
}
