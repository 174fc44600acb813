/*
 * Seeks the shared player to a position, and does nothing while no player is set.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class SeekPlayer(private val exoPlayer: MutableState<ExoPlayer?>) : (Long) -> Unit {
    override fun invoke(pos: Long) {
        exoPlayer.value?.seekTo(pos)
    }
}
