package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * 播放进度跳转：将播放器定位到指定时间戳
 *
 * Seek to position: jumps to a specific timestamp
 */
internal class SeekToPosition(
    private val exoPlayer: MutableState<ExoPlayer?>
) : (Long) -> Unit {
    override fun invoke(position: Long){
        // Position is in milliseconds, as ExoPlayer expects; a null player makes this a no-op.
        exoPlayer.value?.seekTo(position)
    }
}
