/*
 * Opens the saved-vocabulary sheet for a lookup result. It sets the pair's vocabulary as the shown
 * item before raising the sheet flag.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.Vocabulary

private class SavedVocabularyLookupHandler(
    private val savedVocabularyItem: MutableState<Vocabulary?>,
    private val showSavedVocabularySheet: MutableState<Boolean>
) {
    suspend operator fun invoke(result: Pair<Vocabulary, String>) {
        savedVocabularyItem.value = result.first
        showSavedVocabularySheet.value = true
    }

}
