/*
 * A callback that stores each new subtitle offset, in milliseconds, in shared state without
 * checks, so negative values pass through.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class SubtitleOffsetChangeHandler(
    private val subtitleOffsetMs: MutableState<Long>
) : (Long) -> Unit {
    override fun invoke(offsetMs: Long) {
        subtitleOffsetMs.value = offsetMs
    }
}
