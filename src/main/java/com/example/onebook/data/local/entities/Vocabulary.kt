/*
 * Room entity for one saved vocabulary entry: its definitions, where it came from (a book chapter
 * or a video position) and its review progress.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign a new key on insert; addedTime is read from the clock when the
 * object is built, not when the row is saved.
 */
@Entity(tableName = "vocabularies")
data class Vocabulary(
        @PrimaryKey(autoGenerate = true) val id: Long = 0,

        val word: String,
        val phonetic: String? = null,
        val partOfSpeech: String?,
        val definitionCn: String?,
        val definitionEn: String?,
        val contextSentence: String?,
        val difficulty: String?,
        val category: String?,

        // Source tracking
        val sourceBookId: Long?,
        val sourceChapterPath: String?,
        val sourceVideoId: Long? = null,
        val sourceStartTime: Long? = null,

        // State
        val analysisJson: String? = null,
        val addedTime: Long = System.currentTimeMillis(),
        val reviewCount: Int = 0,
        val masteryLevel: Int = 0
) {
    // Non-persisted flag marking whether this entry is a phrase; not part of equals/hashCode
    @Ignore var isPhrase: Boolean = false
}
