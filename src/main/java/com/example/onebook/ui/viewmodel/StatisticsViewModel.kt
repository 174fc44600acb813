/*
 * Drives a monthly statistics view that holds the displayed month as a Calendar state. It also
 * holds that month's daily rows, their summed read time and the number of days with any reading.
 * The current month is loaded at construction. previousMonth and nextMonth swap in a shifted copy
 * of the calendar and then reload, so the month state changes before the stats that belong to it.
 */
package com.example.onebook.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.DailyStatsDao
import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.data.repository.StatisticsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class StatisticsViewModel @Inject constructor(
    private val statisticsRepository: StatisticsRepository,
    private val dailyStatsDao: DailyStatsDao
) : ViewModel() {

    private val _currentCalendar = MutableStateFlow(Calendar.getInstance())
    val currentCalendar: StateFlow<Calendar> = _currentCalendar.asStateFlow()

    private val _monthStats = MutableStateFlow<List<DailyStats>>(emptyList())
    val monthStats: StateFlow<List<DailyStats>> = _monthStats.asStateFlow()

    private val _totalReadTimeMonth = MutableStateFlow(0L)
    val totalReadTimeMonth: StateFlow<Long> = _totalReadTimeMonth.asStateFlow()

    private val _activeDaysMonth = MutableStateFlow(0)
    val activeDaysMonth: StateFlow<Int> = _activeDaysMonth.asStateFlow()

    init {
        loadMonthStats()
    }

    fun previousMonth() {
        // A clone is needed because StateFlow skips values equal to the current one. Mutating and
        // reassigning the same instance would not notify collectors.
        val newCal = _currentCalendar.value.clone() as Calendar
        // Calendar.add carries across years, so stepping back from January lands on December of
        // the prior year.
        newCal.add(Calendar.MONTH, -1)
        _currentCalendar.value = newCal
        loadMonthStats()
    }

    fun nextMonth() {
        val newCal = _currentCalendar.value.clone() as Calendar
        newCal.add(Calendar.MONTH, 1)
        _currentCalendar.value = newCal
        loadMonthStats()
    }

    private fun loadMonthStats() {
        viewModelScope.launch {
            val cal = _currentCalendar.value
            val year = cal.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so index 2 becomes 3 and is formatted as "-03" after
            // the four-digit year.
            val month = cal.get(Calendar.MONTH) + 1
            val monthPrefix = String.format(Locale.getDefault(), "%04d-%02d", year, month)

            val stats = dailyStatsDao.getStatsForMonth(monthPrefix)
            _monthStats.value = stats

            val total = stats.sumOf { it.totalReadTimeMs }
            _totalReadTimeMonth.value = total
            // Rows with zero read time count toward monthStats but not active days, so this can be
            // smaller than stats.size.
            _activeDaysMonth.value = stats.count { it.totalReadTimeMs > 0 }
        }
    }
}
