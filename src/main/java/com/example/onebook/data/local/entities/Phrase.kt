/*
 * Room entity for a saved phrase with its definitions and context, an optional book or video
 * source, and review counters.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No unique index is declared, so the same phrase text can be stored as several rows. A zero id
 * lets Room assign one, and the review counters start at zero.
 */
@Entity(tableName = "phrases")
data class Phrase(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phrase: String,
    val phonetic: String? = null,
    val partOfSpeech: String?,
    val definitionCn: String?,
    val definitionEn: String?,
    val contextSentence: String?,
    val difficulty: String?,
    val category: String?,
    val sourceBookId: Long?,
    val sourceChapterPath: String?,
    val sourceVideoId: Long? = null,
    val sourceStartTime: Long? = null,
    val analysisJson: String? = null,
    val addedTime: Long = System.currentTimeMillis(),
    val reviewCount: Int = 0,
    val masteryLevel: Int = 0
)
