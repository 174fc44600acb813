/*
 * Starts sentence analysis in the view model with the selected text and its surrounding context,
 * both read when the action runs rather than when it is built.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class AnalyzeSentenceAction(
    private val readerViewModel: ReaderViewModel,
    private val intensiveReadingText: MutableState<String>,
    private val intensiveReadingContext: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        readerViewModel.analyzeSentence(
            intensiveReadingText.value,
            intensiveReadingContext.value
        )
    }
}
