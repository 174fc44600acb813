/*
 * Rebinds an existing PlayerView to the current player on each update, so a replaced or cleared
 * player reaches the view.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class UpdatePlayerView(private val exoPlayer: MutableState<ExoPlayer?>) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = exoPlayer.value
    }
}
