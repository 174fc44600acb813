package com.example.onebook.data.remote

/**
 * AI analysis of a whole transcript.
 */
data class SubtitleAnalysisResult(
    val coreContent: String,
    val mindMap: List<MindMapItem>,
    val difficulties: List<AnalysisItem>,
    val beautifulSentences: List<AnalysisItem>,
    val keyVocabulary: List<AnalysisItem>
)
