/*
 * Room entity for the books table. Room builds rows through the primary constructor, and @Ignore
 * keeps the secondary constructor out of its mapping.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * With autoGenerate, an id of 0 lets Room assign the key on insert. lastReadTime defaults to the
 * time the object is built, not the time it is inserted. The secondary constructor needs every
 * other field passed explicitly and fixes isImporting to false and importProgress to 0.
 */
@Entity(tableName = "books")
data class Book(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val author: String,
    val coverPath: String?,
    val filePath: String,
    val totalChapters: Int = 0,
    val currentChapterIndex: Int = 0,
    val currentPosition: Int = 0,
    val readingProgress: Float = 0f,
    val lastReadTime: Long = System.currentTimeMillis(),
    val isArchived: Boolean = false,
    val isImporting: Boolean = false,
    val importProgress: Int = 0
) {
    // Creates a book that is not being imported
    @Ignore
    constructor(
        id: Long,
        title: String,
        author: String,
        coverPath: String?,
        filePath: String,
        totalChapters: Int,
        currentChapterIndex: Int,
        currentPosition: Int,
        readingProgress: Float,
        lastReadTime: Long,
        isArchived: Boolean
    ) : this(
        id, title, author, coverPath, filePath, totalChapters, currentChapterIndex, currentPosition,
        readingProgress, lastReadTime, isArchived, false, 0
    )
}
