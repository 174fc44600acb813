/*
 * Room access to the books table: a Flow of every book with the most recently read first, plus
 * suspend lookups, writes, counts and updates that touch only chosen columns.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.onebook.data.local.entities.Book
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    @Query("SELECT * FROM books ORDER BY lastReadTime DESC")
    fun getAllBooks(): Flow<List<Book>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM books WHERE id = :bookId")
    suspend fun getBookById(bookId: Long): Book?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBook(book: Book): Long

    @Update
    suspend fun updateBook(book: Book)

    @Delete
    suspend fun deleteBook(book: Book)

    @Query("DELETE FROM books")
    suspend fun deleteAllBooks()

    @Query("SELECT COUNT(*) FROM books")
    suspend fun getBookCount(): Int

    /**
     * Counts rows whose readingProgress is at or above 1.0, so progress is held as a fraction.
     */
    @Query("SELECT COUNT(*) FROM books WHERE readingProgress >= 1.0")
    suspend fun getReadBooksCount(): Int

    /**
     * Because getAllBooks sorts on lastReadTime descending, this moves the book to the front of
     * that list and makes its Flow emit again.
     */
    @Query("UPDATE books SET lastReadTime = :timestamp WHERE id = :bookId")
    suspend fun updateLastReadTime(bookId: Long, timestamp: Long)

    /**
     * Only these two columns change, and an unknown bookId changes nothing and inserts nothing.
     */
    @Query("UPDATE books SET readingProgress = :progress, currentChapterIndex = :chapterIndex WHERE id = :bookId")
    suspend fun updateReadingProgress(bookId: Long, progress: Float, chapterIndex: Int)
}
