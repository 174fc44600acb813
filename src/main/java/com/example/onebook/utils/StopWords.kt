/*
 * Holds a fixed set of lowercase English function words and answers whether a given word is one of
 * them. The set includes common contractions written with a straight apostrophe.
 */
package com.example.onebook.utils

/**
 * Common English function words that the vocabulary analyses leave out. Matching ignores case.
 */
object StopWords {

    /**
     * Every entry is lowercase, which isStopWord relies on. Contractions use the ASCII apostrophe
     * only, so a word written with a curly apostrophe is not matched.
     */
    private val words = setOf(
        "a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are",
        "as", "at", "be", "because", "been", "before", "being", "below", "between", "both", "but",
        "by", "can", "could", "did", "do", "does", "doing", "down", "during", "each", "few", "for",
        "from", "further", "had", "has", "have", "having", "he", "her", "here", "hers", "herself",
        "him", "himself", "his", "how", "i", "if", "in", "into", "is", "it", "its", "itself",
        "just", "me", "more", "most", "my", "myself", "no", "nor", "not", "now", "of", "off", "on",
        "once", "only", "or", "other", "our", "ours", "ourselves", "out", "over", "own", "same",
        "she", "should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them",
        "themselves", "then", "there", "these", "they", "this", "those", "through", "to", "too",
        "under", "until", "up", "very", "was", "we", "were", "what", "when", "where", "which",
        "while", "who", "whom", "why", "will", "with", "would", "you", "your", "yours", "yourself",
        "yourselves", "don't", "doesn't", "didn't", "isn't", "wasn't", "aren't", "weren't",
        "can't", "won't", "i'm", "it's", "that's", "there's", "he's", "she's", "you're", "we're",
        "they're", "i've", "you've", "we've", "they've", "i'll", "you'll", "i'd", "let's"
    )

    /**
     * Lowercases before the lookup, so "The" and "THE" both match. No trimming or punctuation
     * stripping is done, so "the," is not a stop word.
     */
    fun isStopWord(word: String): Boolean = word.lowercase() in words
}
