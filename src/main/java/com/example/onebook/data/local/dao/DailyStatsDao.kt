/*
 * Per-date reading statistics: read one date, read every date that starts with a prefix (the
 * prefix is joined to '%' in a LIKE, so an empty prefix matches all rows), read all rows, total
 * the read time, or upsert a day.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.DailyStats

@Dao
interface DailyStatsDao {
    /**
     * Returns null when no row exists for that date string.
     */
    @Query("SELECT * FROM daily_stats WHERE date = :date")
    suspend fun getStatsByDate(date: String): DailyStats?

    @Query("SELECT * FROM daily_stats WHERE date LIKE :monthPrefix || '%'")
    suspend fun getStatsForMonth(monthPrefix: String): List<DailyStats>

    /**
     * SUM gives null when the table is empty, not 0.
     */
    @Query("SELECT SUM(totalReadTimeMs) FROM daily_stats")
    suspend fun getTotalReadTime(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(stats: DailyStats)

    @Query("SELECT * FROM daily_stats")
    suspend fun getAllStats(): List<DailyStats>
}
