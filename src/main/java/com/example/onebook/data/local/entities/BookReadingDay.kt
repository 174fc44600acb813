/*
 * Reading time per book per date, one row for each (bookId, date) pair.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * CASCADE deletes a book's days together with the book; the bookId index serves the foreign key
 * and per-book queries.
 */
@Entity(
    tableName = "book_reading_days",
    primaryKeys = ["bookId", "date"],
    foreignKeys = [ForeignKey(
        entity = Book::class,
        parentColumns = ["id"],
        childColumns = ["bookId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("bookId")]
)
/**
 * durationMs holds milliseconds, which BookReadingDayDao.addDuration adds to.
 */
data class BookReadingDay(
    val bookId: Long,
    val date: String,
    val durationMs: Long
)
