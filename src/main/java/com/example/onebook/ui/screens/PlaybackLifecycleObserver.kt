/*
 * Starts video tracking on resume only when the shared isPlaying flag is true, and stops it on
 * every pause, so tracking follows both the host lifecycle and the play state.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class PlaybackLifecycleObserver(
    private val playerViewModel: VideoPlayerViewModel,
    private val isPlaying: MutableState<Boolean>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            // A resume while paused leaves tracking off.
            if (isPlaying.value) playerViewModel.startVideoTracking()
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            playerViewModel.stopVideoTracking()
        }
    }
}
