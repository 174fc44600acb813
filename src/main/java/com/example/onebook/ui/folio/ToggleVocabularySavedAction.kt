/*
 * Click handler for the save star. It flips the shared saved flag at once, then asks the ViewModel
 * to apply the change, passing the state from before the flip. The callback passed to the
 * ViewModel notifies GalleLio's saved-vocabularies listener, if one is set, with a fresh random
 * id.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.ui.viewmodel.ReaderViewModel
import com.gallelio.GalleLio
import java.util.UUID

internal class ToggleVocabularySavedAction(
    private val viewModel: ReaderViewModel,
    private val displayWord: String,
    private val displaySentence: String,
    private val isSaved: MutableState<Boolean>,
    private val wordDef: MutableState<WordDefinition?>,
    private val savedVocab: MutableState<Vocabulary?>
) : () -> Unit {
    override fun invoke() {
        val wasSaved = isSaved.value
        isSaved.value = !isSaved.value
        // The current lookup's definition is preferred, with the saved entry converted as a
        // fallback. When neither exists this is null, and the request still goes ahead.
        val defToSave = wordDef.value ?: savedVocab.value?.let { vocabularyToWordDefinition(it) }
        viewModel.toggleVocabularySavedStatus(displayWord, wasSaved, defToSave, displaySentence) {
            GalleLio.get().onGetSavedVocabulariesListener?.onGetSavedVocabularies(UUID.randomUUID().toString())
        }
    }
}
