/*
 * Room entity holding one saved passage for close reading, with its translation, analysis and
 * notes stored as JSON text and an optional book-chapter or video-time source.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index means a second insert with the same originalText and context pair conflicts
 * with the stored row.
 */
@Entity(
    tableName = "intensive_readings",
    indices = [Index(value = ["originalText", "context"], unique = true)]
)
data class IntensiveReading(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val originalText: String,
    val context: String,
    val translation: String,
    val analysisJson: String,
    val notesJson: String = "[]", // User notes serialized as JSON list
    val sourceBookId: Long?,
    val sourceChapterPath: String?,
    val videoId: Long? = null,
    val startTime: Long? = null,
    val addedTime: Long = System.currentTimeMillis()
)
