/*
 * Seeks the player to the start of the subtitle after the current position. Positions are
 * converted to subtitle time by removing the offset before searching, and the offset is added back
 * before seeking.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.example.onebook.utils.SubtitleItem

/**
 * 字幕下一句跳转逻辑：查找当前时间戳之后的下一句字幕并跳转，无下一句或结尾保持当前
 *
 * Next subtitle seek: finds next subtitle after current timestamp and seeks to it, or stays if at end
 */
internal class SeekToNextSubtitle(
    private val currentPosition: MutableState<Long>,
    private val subtitleOffsetMs: MutableState<Long>,
    private val subtitleList: MutableState<List<SubtitleItem>>,
    private val exoPlayer: MutableState<ExoPlayer?>
) : () -> Unit {
    override fun invoke(){
        // With offset 500 and position 3500, adjustedTime is 3000 in subtitle time.
        val adjustedTime = currentPosition.value - subtitleOffsetMs.value
        // 查找包含当前 adjusted 时间的字幕（用于判断是否在某条字幕内）
        val currentIndex = subtitleList.value.indexOfFirst { sub ->
            adjustedTime in sub.startTime until sub.endTime
        }
        // Outside any cue, the next cue is the first in list order whose start lies after
        // adjustedTime; inside a cue, it is simply the following index.
        val nextIndex = if (currentIndex == -1) {
            // 不在任何字幕内 → 找第一条开始时间晚于当前时间的字幕
            var foundIndex = -1
            for ((index, sub) in subtitleList.value.withIndex()) {
                if (sub.startTime > adjustedTime) {
                    foundIndex = index
                    break
                }
            }
            foundIndex
        } else {
            currentIndex+1
        }
        // Past the last cue, or with an empty list, nothing happens; the seek target is clamped at
        // zero.
        if (nextIndex >= 0 && nextIndex < subtitleList.value.size) {
            exoPlayer.value?.seekTo(
                (subtitleList.value[nextIndex].startTime + subtitleOffsetMs.value).coerceAtLeast(0)
            )
        }
    }
}
