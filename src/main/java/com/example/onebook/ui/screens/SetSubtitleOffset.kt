/*
 * Stores the given value as the subtitle offset, replacing it rather than adding to it.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class SetSubtitleOffset(
    private val subtitleOffsetMs: MutableState<Long>
) : (Long) -> Unit {
    override fun invoke(shift: Long) {
        // 更新字幕偏移量
        subtitleOffsetMs.value = shift
    }
}
