package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per local date ("yyyy-MM-dd"), holding that day's total reading time.
 */
@Entity(tableName = "daily_stats")
data class DailyStats(
    @PrimaryKey val date: String,
    val totalReadTimeMs: Long
)
