/*
 * Wraps the file-level playRecording function as a one-argument callback, binding the scope,
 * playing flag, player slot and snackbar host.
 */
package com.example.onebook.ui.screens

import android.media.MediaPlayer

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class PlayRecordingHandler(
    private val scope: CoroutineScope,
    private val isAudioPlaying: MutableState<Boolean>,
    private val audioPlayer: MutableState<MediaPlayer?>,
    private val snackbarHostState: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(path: String) {
        // Callers supply only the recording path.
        playRecording(scope, isAudioPlaying, audioPlayer, snackbarHostState, path)
    }
}
