/*
 * Handles a tap on a word by pausing playback first, when a player exists. It then passes the
 * word, its sentence and its start time to the player view model.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

class WordClickHandler(
    private val playerViewModel: VideoPlayerViewModel,
    private val exoPlayer: MutableState<ExoPlayer?>
) : (String, String, Long) -> Unit {
    override fun invoke(word: String, sentence: String, startTime: Long) {
        exoPlayer.value?.pause()
        playerViewModel.onWordClicked(word, sentence, startTime)
    }
}
