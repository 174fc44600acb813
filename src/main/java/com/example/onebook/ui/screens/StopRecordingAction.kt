/*
 * Wraps the stopRecording helper as a no-argument callback and passes it the shared recorder
 * holder, recording flag, start time and duration states.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.utils.AudioRecorder

internal class StopRecordingAction(
    private val recorder: MutableState<AudioRecorder?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingStartTime: MutableState<Long>,
    private val recordingDuration: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        stopRecording(recorder, isRecording, recordingStartTime, recordingDuration)
    }
}
