package com.example.onebook.data.model

/**
 * A phrase found in an analysed sentence, with an example and its translation.
 */
data class PhraseItem(
    val phrase: String,
    val type: String,
    val definition: String,
    val explanation: String,
    val example: String,
    val exampleCn: String
) {
    /** The lookup sheet's names for phrase and definition. */
    val word: String get() = phrase
    val meaning: String get() = definition
}
