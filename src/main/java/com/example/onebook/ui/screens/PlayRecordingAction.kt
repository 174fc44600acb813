/*
 * Callback that plays a subtitle line's recording, picking either a just-made recording or the
 * saved one, and passes playback to the shared playRecording helper with the scope, playing flag,
 * player holder and snackbar host.
 */
package com.example.onebook.ui.screens

import android.media.MediaPlayer
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlayRecordingAction(
    private val existingPath: String?,
    private val recordingPath: MutableState<String?>,
    private val scope: CoroutineScope,
    private val isAudioPlaying: MutableState<Boolean>,
    private val audioPlayer: MutableState<MediaPlayer?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // A fresh recording takes precedence over the one already saved
        val pathToPlay = recordingPath.value ?: existingPath
        // When neither path is set, nothing is played.
        if (pathToPlay != null) {
            playRecording(scope, isAudioPlaying, audioPlayer, snackbarHostState, pathToPlay)
        }
    }
}
