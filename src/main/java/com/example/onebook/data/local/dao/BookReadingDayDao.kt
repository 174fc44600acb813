/*
 * Tracks how long each book was read on each date: add time to a day, list a book's days in date
 * order, or total them.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.example.onebook.data.local.entities.BookReadingDay

@Dao
interface BookReadingDayDao {
    @Query("SELECT bookId, date, durationMs FROM book_reading_days WHERE bookId = :bookId ORDER BY date ASC")
    suspend fun getDaysForBook(bookId: Long): List<BookReadingDay>

    /**
     * An upsert on the (bookId, date) key: the first call inserts deltaMs, and later calls add to
     * it, so 30000 then 45000 on one date leaves 75000.
     */
    @Query("""
        INSERT INTO book_reading_days(bookId, date, durationMs)
        VALUES(:bookId, :date, :deltaMs)
        ON CONFLICT(bookId, date) DO UPDATE SET
            durationMs = book_reading_days.durationMs + :deltaMs
    """)
    suspend fun addDuration(bookId: Long, date: String, deltaMs: Long)

    /**
     * SUM gives null for a book with no rows.
     */
    @Query("SELECT SUM(durationMs) FROM book_reading_days WHERE bookId = :bookId")
    suspend fun sumDurationForBook(bookId: Long): Long?
}
