/*
 * Shows a saved vocabulary entry for one lookup, clearing the definition and error states that
 * collectWordDefinition and collectAiRequestFailure fill for the same lookup.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectSavedVocabularyEvent(
    viewModel: ReaderViewModel,
    lookupId: String,
    savedVocab: MutableState<Vocabulary?>,
    wordDef: MutableState<WordDefinition?>,
    errorMessage: MutableState<String?>
) {
    viewModel.showSavedVocabularyEvent.collectLatest { pair ->
        // The lookup id is carried in the second component here
        if (pair.second == lookupId) {
            savedVocab.value = pair.first
            wordDef.value = null
            errorMessage.value = null
        }
    }
}
