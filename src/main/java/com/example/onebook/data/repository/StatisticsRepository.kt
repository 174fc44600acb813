/*
 * Keeps per-day reading totals and derives a month's rows, an all-time total and a run of
 * consecutive reading days from them. addReadingTime is the only write path: it adds a duration to
 * today's DailyStats row and, for a positive book id, to that book's record for the same day.
 * Every date key is a yyyy-MM-dd string from the shared formatter, so stored dates, month prefixes
 * and streak lookups must all use that format.
 */
package com.example.onebook.data.repository

import com.example.onebook.data.local.dao.BookReadingDayDao
import com.example.onebook.data.local.dao.DailyStatsDao
import com.example.onebook.data.local.entities.DailyStats
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StatisticsRepository @Inject constructor(
    private val dailyStatsDao: DailyStatsDao,
    private val bookReadingDayDao: BookReadingDayDao
) {
    /**
     * Every date key written or compared here comes from this pattern, so a day formats like
     * "2024-03-09".
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    suspend fun addReadingTime(durationMs: Long, bookId: Long? = null) {
        // Zero or negative durations are dropped, and neither table is touched.
        if (durationMs <= 0) return
        
        val today = dateFormat.format(Date())
        
        // Update daily stats
        val currentStats = dailyStatsDao.getStatsByDate(today)
        // Reads the row and writes back the sum: an existing 1000 ms plus 500 gives 1500, while a
        // missing row starts at 500.
        val newStats = if (currentStats != null) {
            currentStats.copy(
                totalReadTimeMs = currentStats.totalReadTimeMs + durationMs
            )
        } else {
            DailyStats(
                date = today,
                totalReadTimeMs = durationMs
            )
        }
        dailyStatsDao.insertOrUpdate(newStats)
        
        // Update book-specific stats for reading days
        if (bookId != null && bookId > 0) {
            bookReadingDayDao.addDuration(bookId, today, durationMs)
        }
    }

    suspend fun getStatsForMonth(year: Int, month: Int): List<DailyStats> {
        // Zero-pads into a month prefix, so year 2024 and month 3 become "2024-03".
        val monthStr = String.format(Locale.getDefault(), "%04d-%02d", year, month)
        return dailyStatsDao.getStatsForMonth(monthStr)
    }

    suspend fun getTotalReadTime(): Long {
        // The DAO sum can be null, which is reported as 0.
        return dailyStatsDao.getTotalReadTime() ?: 0L
    }
    
    suspend fun getStreak(): Int {
        val allStats = dailyStatsDao.getAllStats()
        if (allStats.isEmpty()) return 0
        
        var streak = 0
        val calendar = Calendar.getInstance()
        val today = dateFormat.format(calendar.time)
        
        // Check if read today first
        val hasReadToday = allStats.any { it.date == today && it.totalReadTimeMs > 0 }
        
        if (!hasReadToday) {
             calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        
        val currentCheckDate = dateFormat.format(calendar.time)
        
        // Simple backwards scan over days with reading activity
        
        val validDates = allStats.filter { it.totalReadTimeMs > 0 }.map { it.date }.toSet()
        if (validDates.isEmpty()) return 0
        
        var checkCalendar = Calendar.getInstance()
        var checkDateStr = dateFormat.format(checkCalendar.time)
        
        // The streak still counts when today has no reading yet but yesterday does; if neither day
        // has reading, it is 0.
        if (!validDates.contains(checkDateStr)) {
            checkCalendar.add(Calendar.DAY_OF_YEAR, -1)
            checkDateStr = dateFormat.format(checkCalendar.time)
             if (!validDates.contains(checkDateStr)) return 0
        }
        
        // Counts back one day at a time until a date is missing, so reading on the 9th, 8th and
        // 7th but not the 6th gives 3.
        while (validDates.contains(checkDateStr)) {
            streak++
            checkCalendar.add(Calendar.DAY_OF_YEAR, -1)
            checkDateStr = dateFormat.format(checkCalendar.time)
        }
        
        return streak
    }
}
