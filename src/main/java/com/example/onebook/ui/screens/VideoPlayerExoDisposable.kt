/*
 * Tears down the player when its effect leaves composition: it pauses playback, stops the
 * foreground service, releases the player, clears the registry and nulls the shared player state.
 */
package com.example.onebook.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.playback.PlaybackForegroundService
import com.example.onebook.playback.PlaybackPlayerRegistry

internal class VideoPlayerExoDisposable(
    private val player: ExoPlayer,
    private val context: Context,
    private val exoPlayerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        OneBookDiag.d("VideoPlayer", "exo DisposableEffect onDispose \u2014 release player")
        player.pause()
        PlaybackForegroundService.stop(context)
        player.release()
        PlaybackPlayerRegistry.clear()
        // After this, readers of exoPlayerState see null instead of a released player.
        exoPlayerState.value = null
    }
}
