/*
 * Supplies the profile screen with the user's name and avatar and four reading counters. Name and
 * avatar are settings-repository flows turned into state flows. The counters are private mutable
 * flows that stay at zero until refreshStats fills them. refreshStats runs once from init and
 * again on each later call, reading totals from the repository and DAOs one after another and then
 * computing the current day streak from daily stats. Name and avatar changes are only passed to
 * the repository, and nothing here writes the two exposed flows directly.
 */
package com.example.onebook.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.BookDao
import com.example.onebook.data.local.dao.DailyStatsDao
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val statisticsRepository: StatisticsRepository,
    private val settingsRepository: SettingsRepository,
    private val intensiveReadingDao: IntensiveReadingDao,
    private val dailyStatsDao: DailyStatsDao,
    private val bookDao: BookDao
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * collector leaves. Until the repository emits, collectors see the fixed default name.
     */
    val userName = settingsRepository.userName.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        "好奇的 梦想家"
    )

    /**
     * Starts as null, so the UI must handle a missing avatar before the first emission.
     */
    val userAvatarUri = settingsRepository.userAvatarUri.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null
    )

    private val _totalDuration = MutableStateFlow(0L)
    val totalDuration: StateFlow<Long> = _totalDuration.asStateFlow()

    private val _notesCount = MutableStateFlow(0)
    val notesCount: StateFlow<Int> = _notesCount.asStateFlow()

    private val _readBooksCount = MutableStateFlow(0)
    val readBooksCount: StateFlow<Int> = _readBooksCount.asStateFlow()

    private val _streakDays = MutableStateFlow(0)
    val streakDays: StateFlow<Int> = _streakDays.asStateFlow()

    init {
        refreshStats()
    }

    /**
     * Each call launches its own coroutine and writes the four fields in sequence, so a collector
     * can briefly see new totals next to an old streak.
     */
    fun refreshStats() {
        viewModelScope.launch {
            _totalDuration.value = statisticsRepository.getTotalReadTime()
            _notesCount.value = intensiveReadingDao.getCount()
            _readBooksCount.value = bookDao.getReadBooksCount()
            calculateStreak()
        }
    }

    /**
     * Counts consecutive days with positive reading time, ending today, or ending yesterday if
     * today has none. With today, yesterday and the day before all recorded the result is 3.
     * Without today it is 2. If neither today nor yesterday is recorded it is 0, whatever older
     * days hold.
     */
    private suspend fun calculateStreak() {
        val allStats = dailyStatsDao.getAllStats()
        if (allStats.isEmpty()) {
            _streakDays.value = 0
            return
        }

        var streak = 0
        val calendar = Calendar.getInstance()
        // Membership checks compare formatted strings, so this pattern must match how DailyStats
        // dates are stored.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Dates on which any reading time was recorded
        val dates = allStats.filter { it.totalReadTimeMs > 0 }.map { it.date }.toSet()

        if (dates.isEmpty()) {
            _streakDays.value = 0
            return
        }

        // Check today
        val todayStr = sdf.format(calendar.time)
        var currentCheckStr = todayStr

        // If today is not in stats, check yesterday to see if streak is still active
        if (!dates.contains(currentCheckStr)) {
            // The calendar is moved in place, so the counting loop below starts from yesterday
            // rather than today.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val yesterdayStr = sdf.format(calendar.time)
            if (!dates.contains(yesterdayStr)) {
                _streakDays.value = 0
                return
            }
            currentCheckStr = yesterdayStr
        }

        // Count backwards
        while (dates.contains(currentCheckStr)) {
            streak++
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            currentCheckStr = sdf.format(calendar.time)
        }

        _streakDays.value = streak
    }

    /**
     * Fire-and-forget write; any new name reaches the screen only through the repository's
     * userName flow.
     */
    fun updateUserName(name: String) {
        viewModelScope.launch {
            settingsRepository.updateUserName(name)
        }
    }

    fun updateUserAvatarUri(uri: String) {
        viewModelScope.launch {
            settingsRepository.updateUserAvatarUri(uri)
        }
    }
}
