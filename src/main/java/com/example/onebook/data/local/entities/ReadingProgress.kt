/*
 * Room entity storing a reading position in a book chapter. It is keyed by a generated id, not
 * bookId, so several rows per book are possible.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reading_progress")
data class ReadingProgress(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val chapterPath: String,
    val chapterIndex: Int,
    val scrollPercentage: Float,
    val locatorJson: String?,
    val updatedAt: Long = System.currentTimeMillis()
)
