/*
 * Builds a full-size PlayerView for a given Context, bound to whichever ExoPlayer the shared state
 * holds when the view is created.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class CreatePlayerView(private val exoPlayer: MutableState<ExoPlayer?>) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView {
        return PlayerView(ctx).apply {
            // The state is read only once here, so a later player change reaches the view only
            // through an update call such as UpdatePlayerView.
            player = exoPlayer.value
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Hides the view's built-in playback controls.
            useController = false
        }
    }
}
