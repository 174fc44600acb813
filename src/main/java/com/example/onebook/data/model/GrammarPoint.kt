package com.example.onebook.data.model

/**
 * One grammar note: the sentence segment and its explanation.
 */
data class GrammarPoint(
    val segment: String,
    val explanation: String
) {
    /** The lookup sheet's name for segment. */
    val point: String get() = segment
}
