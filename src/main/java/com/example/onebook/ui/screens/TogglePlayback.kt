package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * 播放/暂停控制逻辑：根据当前 isPlaying 状态，切换播放(play)或暂停(pause)
 *
 * Play/pause toggle logic: switches between play/pause based on current state
 */
internal class TogglePlayback(
    private val isPlaying: MutableState<Boolean>,//提供播放/暂停状态
    private val exoPlayer: MutableState<ExoPlayer?>//提供ExoPlayer实例
) : () -> Unit {
    /**
     * Only sends play or pause to the player and never writes isPlaying; with no player nothing
     * happens.
     */
    override fun invoke() {
        if (isPlaying.value) {
            exoPlayer.value?.pause()
        } else {
            exoPlayer.value?.play()
        }
    }
}
