/*
 * Passes a word and its context text to siliconFlowService for a definition lookup.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.model.WordDefinition

internal suspend fun ReaderViewModel.lookupWordDefinition(word: String, context: String): WordDefinition {
    return siliconFlowService.lookupWord(word, context)
}
