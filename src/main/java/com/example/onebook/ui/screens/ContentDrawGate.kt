package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Draws the content only once the text has been fitted.
internal class ContentDrawGate(
    private val readyToDraw: MutableState<Boolean>,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawScope: ContentDrawScope) {
        // Skipping drawContent hides oversized intermediate layouts until readyToDraw turns true.
        if (readyToDraw.value) drawScope.drawContent()
    }
}
