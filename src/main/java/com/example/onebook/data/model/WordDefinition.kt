/*
 * Dictionary entry with every field defaulting to an empty string; phoneticsDisplayLine merges the
 * UK, US and plain phonetics into one label.
 */
package com.example.onebook.data.model

data class WordDefinition(
    val phonetic: String = "",
    val phoneticUk: String = "",
    val phoneticUs: String = "",
    val partOfSpeech: String = "",
    val definitionCn: String = "",
    val definitionEn: String = "",
    val difficulty: String = "",
    val category: String = "",
    val wordRoot: String = "",
    val commonPhrases: String = ""
) {
    fun phoneticsDisplayLine(): String {
        val uk = phoneticUk.trim()
        val us = phoneticUs.trim()
        val legacy = phonetic.trim()
        // Both accents outrank one, and the plain phonetic shows only when both trimmed UK and US
        // are empty; e.g. UK "x" with US "" gives "英 x".
        return when {
            uk.isNotEmpty() && us.isNotEmpty() -> "英 $uk  美 $us"
            uk.isNotEmpty() -> "英 $uk"
            us.isNotEmpty() -> "美 $us"
            legacy.isNotEmpty() -> legacy
            else -> ""
        }
    }
}
