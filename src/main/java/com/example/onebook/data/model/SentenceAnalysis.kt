package com.example.onebook.data.model

/**
 * Analysis of one sentence: its translation plus phrase items and grammar points.
 */
data class SentenceAnalysis(
    val translation: String,
    val phrases: List<PhraseItem>,
    val grammar: List<GrammarPoint>
)
