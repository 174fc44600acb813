package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The word index is not unique, so rows may repeat a word; it only speeds lookups by word.
 */
@Entity(tableName = "word_levels", indices = [Index("word")])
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
