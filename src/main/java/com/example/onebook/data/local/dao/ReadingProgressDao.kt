/*
 * Reading progress rows, read and deleted by bookId and saved with REPLACE, so a save with a
 * clashing key overwrites the old row.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.ReadingProgress

@Dao
interface ReadingProgressDao {
    /**
     * Returns null when the book has no saved progress.
     */
    @Query("SELECT * FROM reading_progress WHERE bookId = :bookId")
    suspend fun getProgressByBookId(bookId: Long): ReadingProgress?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProgress(progress: ReadingProgress)

    /**
     * A bookId with no row deletes nothing.
     */
    @Query("DELETE FROM reading_progress WHERE bookId = :bookId")
    suspend fun deleteProgress(bookId: Long)
}
