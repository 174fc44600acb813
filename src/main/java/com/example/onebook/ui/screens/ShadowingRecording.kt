/*
 * Records from the microphone and plays recordings back for a Compose screen that owns all the
 * state. That state arrives as MutableState holders. startRecording and stopRecording work as a
 * pair: start stores the path and a wall-clock start time, and stop derives the take's length from
 * that time. playRecording keeps one MediaPlayer in audioPlayer. Failures show up as snackbars
 * launched in the given scope.
 */
package com.example.onebook.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.onebook.utils.AudioRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts recording the microphone into path. Without the RECORD_AUDIO permission it asks for it
 * instead; the launcher's result decides what happens next.
 */
fun startRecording(
    context: Context,
    requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    recorder: MutableState<AudioRecorder?>,
    isRecording: MutableState<Boolean>,
    recordingStartTime: MutableState<Long>,
    recordingPath: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    path: String
) {
    // After the request is launched the function returns without recording. Recording starts only
    // on a later call, once permission is granted.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    try {
        // Creates missing parent directories so the recorder can write the file. The result of
        // mkdirs is not checked.
        val file = File(path).apply { parentFile?.mkdirs() }
        // Reuses an existing AudioRecorder or creates one. If start throws, recorder.value is not
        // assigned and the state below is left unchanged.
        recorder.value = (recorder.value ?: AudioRecorder(context)).also { it.start(file) }
        recordingPath.value = path
        // Wall-clock milliseconds, which stopRecording subtracts from the stop time.
        recordingStartTime.value = System.currentTimeMillis()
        isRecording.value = true
    } catch (e: Exception) {
        scope.launch { snackbarHostState.showSnackbar("Recording failed: ${e.message}") }
    }
}

/** Stops the recorder and keeps how long the take lasted. */
fun stopRecording(
    recorder: MutableState<AudioRecorder?>,
    isRecording: MutableState<Boolean>,
    recordingStartTime: MutableState<Long>,
    recordingDuration: MutableState<Long>
) {
    recorder.value?.stop()
    isRecording.value = false
    // E.g. a start at 10_000 and a stop at 13_500 give a duration of 3_500 ms. The duration is
    // computed even when recorder.value is null.
    recordingDuration.value = System.currentTimeMillis() - recordingStartTime.value
}

/** Plays a recording, replacing any recording that is still playing. */
fun playRecording(
    scope: CoroutineScope,
    isAudioPlaying: MutableState<Boolean>,
    audioPlayer: MutableState<MediaPlayer?>,
    snackbarHostState: SnackbarHostState,
    path: String
) {
    // Frees the previous player before a new one is built. It is also set to null first, so a
    // failure below leaves no released player in state.
    audioPlayer.value?.release()
    audioPlayer.value = null
    try {
        audioPlayer.value = MediaPlayer().apply {
            setDataSource(path)
            // The completion listener only clears the flag. The finished player stays in
            // audioPlayer until the next call releases it.
            setOnCompletionListener { isAudioPlaying.value = false }
            prepare()
            start()
        }
        isAudioPlaying.value = true
    } catch (e: Exception) {
        isAudioPlaying.value = false
        scope.launch { snackbarHostState.showSnackbar("Playback failed: ${e.message}") }
    }
}
