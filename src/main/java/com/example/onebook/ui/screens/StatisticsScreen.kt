/*
 * Shows reading statistics for one month. It collects the view model's calendar, daily stats,
 * active-day count and total read time, formats the month name, year and an "Xh Ym" total, and
 * passes them all to the month card. A horizontal drag adds up its movement in drag. When the
 * finger lifts past 100 px either way, the previous or next month action runs. The helpers at the
 * end adapt the card body and the arrow icons for use inside other composables.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.ui.viewmodel.StatisticsViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 阅读统计: the month calendar card; the arrows or a horizontal swipe change the month.
 */
@Composable
fun StatisticsScreen(onBack: () -> Unit, viewModel: StatisticsViewModel = hiltViewModel()) {
    // These three stay as State objects, not delegated values, because they are passed on to the
    // card.
    val currentCalendar = viewModel.currentCalendar.collectAsState()
    val monthStats = viewModel.monthStats.collectAsState()
    val activeDays = viewModel.activeDaysMonth.collectAsState()
    val totalReadTime by viewModel.totalReadTimeMonth.collectAsState()
    // Locale.ENGLISH gives an English month name such as "March" whatever the device language is.
    val monthName = SimpleDateFormat("MMMM", Locale.ENGLISH).format(currentCalendar.value.time)
    val yearName = currentCalendar.value.get(Calendar.YEAR).toString()
    // totalReadTime is in milliseconds. For example, 5_400_000 gives 1 hour and 5_400_000 / 60_000
    // % 60 = 30, so "1h 30m".
    val timeDisplay = "${totalReadTime / 3_600_000}h ${totalReadTime / 60_000 % 60}m"
    // Total horizontal movement of the current drag in pixels, reset to 0 when the drag ends.
    var drag by remember { mutableFloatStateOf(0f) }

    Scaffold(topBar = { TopAppBar(title = { Text("阅读统计") }, navigationIcon = { StatisticsScreenNavIcon(onBack) }) }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(16.dp).pointerInput(viewModel) {
            // A positive total (finger moved right) goes to the previous month and a negative one
            // goes to the next. A drag within 100 px either way changes nothing.
            detectHorizontalDragGestures(onDragEnd = {
                if (drag > 100f) PreviousMonthAction(viewModel)() else if (drag < -100f) NextMonthAction(viewModel)()
                drag = 0f
            }) { _, amount -> drag += amount }
        }) {
            // The whole card is a single lazy item.
            item { MonthCardContent(monthName, yearName, timeDisplay, activeDays, currentCalendar, monthStats, viewModel) }
        }
    }
}

/**
 * StatisticsCardContent(...) gives a function on ColumnScope. This calls it with the enclosing
 * Column as receiver, so the card body can be placed in any Column.
 */
@Composable
internal fun ColumnScope.MonthCardBody(
    monthName: String,
    yearName: String,
    timeDisplay: String,
    activeDays: State<Int>,
    currentCalendar: State<Calendar>,
    monthStats: State<List<DailyStats>>,
    viewModel: StatisticsViewModel
) = StatisticsCardContent(monthName, yearName, timeDisplay, activeDays, currentCalendar, monthStats, viewModel)(this)

/**
 * The content descriptions "上个月" and "下个月" are what screen readers announce for the two arrows.
 */
@Composable
internal fun PreviousMonthIcon() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "上个月")

@Composable
internal fun NextMonthIcon() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "下个月")
