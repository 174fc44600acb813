/*
 * Builds a callback that later asks the view model to speak the selected text.
 */
package com.example.onebook.ui.folio

import com.example.onebook.ui.viewmodel.ReaderViewModel

internal fun speakSelectionAction(
    viewModel: ReaderViewModel,
    selectedText: String
): () -> Unit {
    return {
        viewModel.playTts(selectedText)
    }
}
