package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Nothing is unique but the id, so rows may repeat a word. The table has no index, as the
 * migrations that build it (23 -> 24, 24 -> 25) create none.
 */
@Entity(tableName = "word_levels")
data class WordLevel(
        @PrimaryKey(autoGenerate = true) val id: Int = 0,
        val word: String,
        val phonetic: String? = null,
        val cefrLevel: String?,
        val partOfSpeech: String?,
        val definitionCn: String?,
        val definitionEn: String?,
        val lastUpdated: Long? = System.currentTimeMillis()
)
