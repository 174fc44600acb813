package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.WordLevel

internal fun sentenceVocabularies(
    sentences: List<String>,
    index: Int,
    analysisMap: Map<String, WordLevel>
): List<WordLevel> {
    // An out-of-range index yields an empty list instead of throwing.
    if (index !in sentences.indices) return emptyList()
    val sentence = sentences[index]
    
    // Find all words in this sentence using Regex
    val wordRegex = Regex("[a-zA-Z]+(?:['’][a-zA-Z]+)*")
    // Contractions stay whole ("Don’t" becomes "don’t"); analysisMap keys must be lowercase to
    // match.
    val allWords = wordRegex.findAll(sentence).map { it.value.lowercase() }.toList()
    
    // Map to levels and distinctly return
    return allWords.mapNotNull { analysisMap[it] }.distinctBy { it.word }
}
