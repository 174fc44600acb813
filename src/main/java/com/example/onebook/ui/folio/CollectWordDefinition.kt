/*
 * Applies word definition results for one lookup, making the fetched definition the only visible
 * outcome by clearing any saved entry or error set by the sibling collectors.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectWordDefinition(
    viewModel: ReaderViewModel,
    lookupId: String,
    wordDef: MutableState<WordDefinition?>,
    savedVocab: MutableState<Vocabulary?>,
    errorMessage: MutableState<String?>
) {
    viewModel.wordDefinition.collectLatest { pair ->
        // Only results belonging to this lookup are applied
        if (pair.first == lookupId) {
            wordDef.value = pair.second
            savedVocab.value = null
            errorMessage.value = null
        }
    }
}
