/*
 * Wraps the month statistics body in a flat white card with 24dp rounded corners that spans the
 * full width of a lazy list item.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.ui.viewmodel.StatisticsViewModel

import java.util.Calendar

/**
 * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
 * item's content.
 */
@Composable
internal fun LazyItemScope.MonthCardContent(
    monthName: String,
    yearName: String,
    timeDisplay: String,
    activeDays: State<Int>,
    currentCalendar: State<Calendar>,
    monthStats: State<List<DailyStats>>,
    viewModel: StatisticsViewModel
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The state holders and the view model are not read here; they go to MonthCardBody exactly
        // as they were received.
        MonthCardBody(monthName, yearName, timeDisplay, activeDays, currentCalendar, monthStats, viewModel)
    }
}
