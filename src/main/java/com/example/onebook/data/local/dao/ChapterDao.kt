/*
 * Reads a book's chapters in index order, finds one chapter by its file path, and bulk-inserts
 * chapters.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.Chapter

@Dao
interface ChapterDao {
    /**
     * index is quoted because INDEX is an SQL keyword.
     */
    @Query("SELECT * FROM chapters WHERE bookId = :bookId ORDER BY `index`")
    suspend fun getChaptersByBookId(bookId: Long): List<Chapter>

    /**
     * If several chapters share a path, LIMIT 1 returns one of them in no set order; it returns
     * null when none match.
     */
    @Query("SELECT * FROM chapters WHERE filePath = :path LIMIT 1")
    suspend fun getChapterByPath(path: String): Chapter?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChapters(chapters: List<Chapter>)
}
