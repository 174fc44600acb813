/*
 * Prepares the sheet by first trying to load a saved reading. AI analysis starts only if none is
 * found and analysis is allowed.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.MutableState

import com.example.onebook.ui.viewmodel.ReaderViewModel

internal suspend fun loadSavedOrAnalyze(
    contextText: String,
    viewModel: ReaderViewModel,
    selectedText: String,
    isAiConfigReady: Boolean,
    openSavedOnly: Boolean,
    savedByInsert: MutableState<Boolean>
) {
    val context = if (contextText.isBlank()) selectedText else contextText
    // This reset keeps a previous insert from marking the new selection as saved.
    savedByInsert.value = false
    val loadedFromSaved = viewModel.loadSavedIntensiveReading(selectedText, context)
    if (!loadedFromSaved && isAiConfigReady && !openSavedOnly) {
        viewModel.analyzeSentence(selectedText, context)
    }
}
