/*
 * Starts an audio recording for one subtitle line. It builds a file path from the current video
 * and that line, then hands the path to the file-level startRecording function. The permission
 * launcher and the recorder, flag, start-time and path states go along with it.
 */
package com.example.onebook.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.SubtitleItem

import java.io.File

import kotlinx.coroutines.CoroutineScope
import com.example.onebook.utils.AudioRecorder

class StartRecordingHandler(
    private val item: SubtitleItem,
    private val context: Context,
    private val currentVideo: MutableState<VideoResource>,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val recorder: MutableState<AudioRecorder?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingStartTime: MutableState<Long>,
    private val recordingPath: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The name joins the video id and the line's start time, so id 7 and start 1500 give
        // rec_7_1500.m4a, and a second take on the same line gets the same name.
        val fileName = "rec_${currentVideo.value.id}_${item.startTime}.m4a"
        // Places the file in a recordings folder under the app's external files directory.
        val file = File(context.getExternalFilesDir(null), "recordings/$fileName")
        startRecording(context, requestPermissionLauncher, scope, recorder, isRecording, recordingStartTime, recordingPath, snackbarHostState, file.absolutePath)
    }
}
