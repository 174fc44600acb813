package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per book per day, which addDuration's ON CONFLICT clause relies
 * on.
 */
@Entity(
    tableName = "book_reading_days",
    primaryKeys = ["bookId", "date"],
    indices = [Index(value = ["bookId", "date"], unique = true)]
)
data class BookReadingDay(
    val bookId: Long,
    val date: String,
    val durationMs: Long
)
