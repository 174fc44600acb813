package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Shrinks the font by 10% while the text overflows its height, but not below 14sp.
internal class FontSizeFitter(
    private val fontSize: MutableState<TextUnit>,
    private val readyToDraw: MutableState<Boolean>,
) : (TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {
        if (result.didOverflowHeight && fontSize.value > 14.sp) {
            // Shrinks 10% per overflowing layout: 20sp becomes 18sp, while 15sp stops at 14sp.
            fontSize.value = (fontSize.value.value * 0.9f).coerceAtLeast(14f).sp
            // Hidden until a later layout fits.
            readyToDraw.value = false
        } else {
            readyToDraw.value = true
        }
    }
}
