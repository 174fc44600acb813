/*
 * Builds one case-insensitive set of saved vocabulary words and phrases.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.Vocabulary

fun collectedWords(
        words: List<Vocabulary>,
        phrases: List<Phrase>
    ): Set<String> {
        // Lowercasing before the set union merges a word "Run" and a phrase "run" into one entry
        // "run".
        return words.map { it.word.lowercase() }.toSet() +
            phrases.map { it.phrase.lowercase() }.toSet()
    }
