/*
 * Handles a tap on a subtitle line by storing it as the selected line and opening the action
 * sheet. It also pauses playback when a player exists.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.example.onebook.utils.SubtitleItem

class SubtitleClickHandler(
    private val selectedSubtitle: MutableState<SubtitleItem?>,
    private val showActionSheet: MutableState<Boolean>,
    private val exoPlayer: MutableState<ExoPlayer?>
) : (SubtitleItem) -> Unit {
    override fun invoke(item: SubtitleItem) {
        selectedSubtitle.value = item
        showActionSheet.value = true
        exoPlayer.value?.pause()
    }
}
