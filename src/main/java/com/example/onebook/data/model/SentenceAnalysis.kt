package com.example.onebook.data.model

/**
 * Analysis of one sentence: its translation plus phrase items and grammar points.
 */
data class SentenceAnalysis(
    val translation: String,
    val phrases: List<PhraseItem>,
    val grammar: List<GrammarPoint>,
    val background: String? = null,
    val oneLineSummary: String? = null
) {
    /** The phrase items under the name the lookup sheet lists them by. */
    val vocabulary: List<PhraseItem> get() = phrases
}
