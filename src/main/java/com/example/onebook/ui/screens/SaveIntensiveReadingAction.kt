/*
 * Stores the selected text, its surrounding context and the current sentence analysis together as
 * one intensive reading, through the view model.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class SaveIntensiveReadingAction(
    private val readerViewModel: ReaderViewModel,
    private val analyzingSentenceResult: State<SentenceAnalysis?>,
    private val intensiveReadingText: MutableState<String>,
    private val intensiveReadingContext: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Saving needs an analysis result, and while it is null the call does nothing and no text
        // is stored.
        if (analyzingSentenceResult.value != null) {
            readerViewModel.saveIntensiveReading(
                intensiveReadingText.value,
                intensiveReadingContext.value,
                analyzingSentenceResult.value!!
            )
        }
    }
}
