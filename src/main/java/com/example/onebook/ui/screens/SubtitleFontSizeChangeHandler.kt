/*
 * A callback that stores each new subtitle font size in shared state, with no range check.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class SubtitleFontSizeChangeHandler(
    private val subtitleFontSize: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(size: Int) {
        subtitleFontSize.value = size
    }
}
