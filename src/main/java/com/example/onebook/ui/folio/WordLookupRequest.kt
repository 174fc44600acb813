/*
 * Returns a suspend block that, once launched, hands the selection, its sentence and the lookup id
 * to the view model.
 */
package com.example.onebook.ui.folio

import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope

internal fun wordLookupRequest(
    viewModel: ReaderViewModel,
    selectedText: String,
    displaySentence: String,
    lookupId: String
): suspend CoroutineScope.() -> Unit {
    return {
        viewModel.onWordSelected(selectedText, displaySentence, lookupId)
    }
}
