/*
 * Undoes the lifecycle hookup when its effect leaves: it removes the observer so no later resume
 * restarts tracking, then stops tracking, because no later pause event will reach the observer.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class VideoPlayerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerViewModel: VideoPlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        playerViewModel.stopVideoTracking()
    }
}
