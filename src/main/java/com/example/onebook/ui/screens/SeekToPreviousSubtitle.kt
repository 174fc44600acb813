/*
 * Handles the previous-subtitle button in subtitle time: the offset is removed before matching
 * cues and added back, clamped at zero, before seeking. Cues match as half-open [start, end)
 * ranges, so a position exactly at a cue's end counts as outside it.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.example.onebook.utils.SubtitleItem

/**
 * 字幕上一句跳转逻辑：若已进入当前字幕超过 2000ms 则回到当前字幕开头，否则跳到上一句，无上一句则跳到开头
 *
 * Previous subtitle seek: restarts the current subtitle if more than 2000ms into it, otherwise seeks to the previous one, or to the start if there is none
 */
internal class SeekToPreviousSubtitle(
    private val currentPosition: MutableState<Long>,
    private val subtitleOffsetMs: MutableState<Long>,
    private val subtitleList: MutableState<List<SubtitleItem>>,
    private val exoPlayer: MutableState<ExoPlayer?>
) : () -> Unit {
    override fun invoke(){
        val adjustedTime = currentPosition.value - subtitleOffsetMs.value
        // 查找包含当前 adjusted 时间的字幕（用于判断是否在某条字幕内）
        val currentIndex = subtitleList.value.indexOfFirst { sub ->
            adjustedTime in sub.startTime until sub.endTime
        }
        // In a gap between cues, the target is the last cue in list order that ended before the
        // position; with no such cue, playback goes to 0.
        if (currentIndex == -1) {
            // 不在任何字幕内 → 按时间点找上一句
            val foundIndex = subtitleList.value.indexOfLast { sub ->
                sub.endTime < adjustedTime
            }
            if (foundIndex != -1) {
                val prevSub = subtitleList.value[foundIndex]//当前播放位置之前的最后一句
                exoPlayer.value?.seekTo(
                    (prevSub.startTime + subtitleOffsetMs.value).coerceAtLeast(0)
                )
            } else {
                exoPlayer.value?.seekTo(0)
            }
            return
        }
        val currentSub = subtitleList.value[currentIndex]
        // For a cue starting at 10000, adjustedTime 12500 gives 2500, which is above 2000, so the
        // cue restarts; at 11500 the player moves to the previous cue instead.
        val timeIntervalAdjusted = adjustedTime - currentSub.startTime
        if (timeIntervalAdjusted > 2000) {//超过 2000ms 则回当前句开头
            exoPlayer.value?.seekTo(
                (currentSub.startTime + subtitleOffsetMs.value).coerceAtLeast(0)
            )
        } else {
            val targetIndex = currentIndex - 1
            if (targetIndex >= 0) {
                exoPlayer.value?.seekTo(
                    (subtitleList.value[targetIndex].startTime + subtitleOffsetMs.value).coerceAtLeast(0)
                )
            } else {
                // Early in the first cue there is no earlier cue, so the seek goes to 0 regardless
                // of the offset.
                exoPlayer.value?.seekTo(0)
            }
        }
    }
}
