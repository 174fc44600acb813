/*
 * Keeps the calendar's month offset in saveable state, starting at 0, and passes it with a setter
 * to the ReadingMonthCalendar overload that takes monthOffset and onMonthOffsetChange.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

@Composable
internal fun ReadingMonthCalendar(
    byDate: Map<String, Long>,
) {
    // 日历显示月份的偏移量，配置变更后仍保留
    var monthOffset by rememberSaveable { mutableIntStateOf(0) }
    ReadingMonthCalendar(
        byDate = byDate,
        monthOffset = monthOffset,
        onMonthOffsetChange = { monthOffset = it },
    )
}
