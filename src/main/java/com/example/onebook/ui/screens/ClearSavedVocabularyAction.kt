/*
 * Closes the saved-vocabulary sheet and drops the entry it showed in one call, so the visibility
 * flag and the item reset together.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.Vocabulary

private class ClearSavedVocabularyAction(
    private val showSavedVocabularySheet: MutableState<Boolean>,
    private val savedVocabularyItem: MutableState<Vocabulary?>
) : () -> Unit {
    override fun invoke() {
        showSavedVocabularySheet.value = false
        savedVocabularyItem.value = null
    }
}
