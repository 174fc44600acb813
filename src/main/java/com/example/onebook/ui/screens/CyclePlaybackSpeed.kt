package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * 播放速度循环切换：每次增加 0.25x，达到 2.0x 后回到 0.5x
 *
 * Cycles playback speed: adds 0.25x each time, wraps back to 0.5x after 2.0x
 */
internal class CyclePlaybackSpeed(
    private val playbackSpeed: MutableState<Float>,//当前速度
    private val exoPlayer: MutableState<ExoPlayer?>
) : () -> Unit {
    /**
     * Speeds of 2.0 or more wrap to 0.5; otherwise the step is relative, so 1.1 goes 1.35, 1.6,
     * 1.85, 2.1, then 0.5.
     */
    override fun invoke(){
        // 简单循环切换速度：0.5x → 0.75x → 1.0x → 1.25x → 1.5x → 1.75x → 2.0x
        val newSpeed = if (playbackSpeed.value >= 2.0f) {
            0.5f
        } else {
            playbackSpeed.value + 0.25f
        }
        playbackSpeed.value = newSpeed
        exoPlayer.value?.setPlaybackSpeed(newSpeed)
    }
}
