/*
 * Renders a monthly reading-statistics card in Compose: a header with month, year, reading time
 * and active-day count, then a Monday-first calendar grid whose cells are coloured by each day's
 * read time, then buttons that ask the view model for the previous or next month. The class keeps
 * its inputs as constructor fields and draws everything when invoked like a function with a
 * ColumnScope. The grid is rebuilt from currentCalendar and monthStats on every composition, and
 * reading their values here ties recomposition to changes in those states. The string fields are
 * fixed for the lifetime of an instance.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.ui.viewmodel.StatisticsViewModel
import java.util.Calendar

// Реализация тела карточки статистики (Ячейка календаря 4 цветами)
class StatisticsCardContent(
    private val monthName: String,
    private val yearName: String,
    private val timeDisplay: String,
    private val activeDays: State<Int>,
    private val currentCalendar: State<Calendar>,
    private val monthStats: State<List<DailyStats>>,
    private val viewModel: StatisticsViewModel
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Column(modifier = Modifier.padding(24.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(monthName, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(yearName, fontSize = 20.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 4.dp))
                    }

                    Column(horizontalAlignment = Alignment.End) {
                        Row {
                            Text(timeDisplay, fontWeight = FontWeight.Bold, color = Color(0xFF4CAF50))
                            Spacer(Modifier.width(8.dp))
                            // Reading activeDays.value during composition subscribes this card to
                            // that state, so a changed count redraws the header.
                            Text(activeDays.value.toString(), color = Color(0xFFFF9800), fontWeight = FontWeight.Bold)
                        }
                        Row {
                            Text("READING", fontSize = 10.sp, color = Color.Gray)
                            Spacer(Modifier.width(24.dp))
                            Text("DAYS", fontSize = 10.sp, color = Color.Gray)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Календарь
                val days = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")
                // Each label is 32dp wide, the same as a day cell, so SpaceBetween places the
                // headers over the grid columns.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    days.forEach { day ->
                        Text(day, fontSize = 12.sp, color = Color.Gray, textAlign = TextAlign.Center, modifier = Modifier.width(32.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))

                // ГЕНЕРАЦИЯ СЕТКИ
                val tempCalendar = currentCalendar.value.clone() as Calendar
                // The calendar is cloned before moving it to day 1, so the Calendar held in
                // currentCalendar is not changed by building the grid.
                tempCalendar.set(Calendar.DAY_OF_MONTH, 1)
                val firstDayOfWeek = tempCalendar.get(Calendar.DAY_OF_WEEK)
                // Converts Calendar's Sunday=1..Saturday=7 numbering to Monday=1..Sunday=7. A
                // month starting on Wednesday gives DAY_OF_WEEK 4, adjusted 3, so 2 blank cells. A
                // month starting on Sunday gives 1, adjusted 7, so 6 blank cells.
                val adjustedFirstDay = if (firstDayOfWeek == Calendar.SUNDAY) 7 else firstDayOfWeek - 1 // 1 = Monday
                val emptyCells = adjustedFirstDay - 1
                // The actual maximum depends on both month and year, for example 29 for February
                // in a leap year.
                val daysInMonth = currentCalendar.value.getActualMaximum(Calendar.DAY_OF_MONTH)

                // Grid cells are strings, and an empty string marks a leading blank cell.
                val gridItems = mutableListOf<String>()
                repeat(emptyCells) { gridItems.add("") }
                for (i in 1..daysInMonth) { gridItems.add(i.toString()) }

                // Маппинг данных чтения в день месяца
                val statsByDay = monthStats.value.associate { stats ->
                    val date = stats.date.split("-")
                    // The date is split on "-" and must have three parts. The third part becomes
                    // the day key, so "05" gives day 5. Entries with another number of parts map
                    // to key -1, which no cell looks up. A non-numeric third part makes toInt
                    // throw. If two entries share a day, associate keeps the later one.
                    if (date.size == 3) date[2].toInt() to stats.totalReadTimeMs else -1 to 0L
                }

                Column {
                    // chunked(7) gives one row per week, and the last row may be shorter. For
                    // example, 2 blanks plus 31 days is 33 items: four rows of 7 and one row of 5.
                    gridItems.chunked(7).forEach { weekItems ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            weekItems.forEach { dayStr ->
                                val dayInt = dayStr.toIntOrNull()
                                // Blank cells and days without a stats entry both count as 0 ms.
                                val readTimeMs = if (dayInt != null) statsByDay[dayInt] ?: 0L else 0L

                                // Логика цветов: > 1 часа (Зеленый), Чтение (Светло-зеленый), Иначе (Серый)
                                val isHighReading = readTimeMs > 3600000L // 1 час
                                val isAnyReading = readTimeMs > 0L

                                // The order of cases matters. Blank cells stay transparent even
                                // though they have 0 ms. Only time strictly above 3,600,000 ms
                                // counts as high, so exactly one hour gets the light green colour.
                                val bgColor = when {
                                    dayStr.isEmpty() -> Color.Transparent
                                    isHighReading -> Color(0xFF4CAF50) // ЗЕЛЕНЫЙ
                                    isAnyReading -> Color(0xFF81C784) // СВЕТЛО-ЗЕЛЕНЫЙ
                                    else -> Color(0xFFF0F0F0) // СЕРЫЙ (ПРОПУСК)
                                }

                                Box(
                                    modifier = Modifier
                                        .size(32.dp)
                                        .clip(CircleShape)
                                        .background(bgColor),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Blank cells still draw a transparent 32dp box, which keeps
                                    // the columns aligned in the first week.
                                    if (dayStr.isNotEmpty()) {
                                        // On high-reading days the star replaces the day number,
                                        // so the number is not shown.
                                        if (isHighReading) {
                                            // Заполнение звездочкой для > 1 часа
                                            Icon(Icons.Default.Star, null, Modifier.size(16.dp), tint = Color.White)
                                        } else {
                                            Text(dayStr, fontSize = 12.sp, color = Color.Black)
                                        }
                                    }
                                }
                            }
                            // Заполняем оставшиеся ячейки строки пустыми спейсерами, если нужно
                            repeat(7 - weekItems.size) {
                                // Pads a short final row with spacers of the cell width. With 5
                                // items, 2 spacers are added, so SpaceBetween keeps those days
                                // under the correct weekday headers.
                                Spacer(Modifier.width(32.dp))
                            }
                        }
                    }
                }

                // НАВИГАЦИЯ
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The grid is built from currentCalendar, so the shown month changes
                    // only when that state changes.
                    IconButton(
                        onClick = { viewModel.previousMonth() },
                        modifier = Modifier.size(32.dp).background(Color(0xFFF5F5F5), CircleShape)
                    ) {
                        PreviousMonthIcon()
                    }

                    Text(
                        text = "Swipe or click to change month",
                        fontSize = 12.sp,
                        color = Color.LightGray
                    )

                    IconButton(
                        onClick = { viewModel.nextMonth() },
                        modifier = Modifier.size(32.dp).background(Color(0xFFF5F5F5), CircleShape)
                    ) {
                        NextMonthIcon()
                    }
                }
            }
        }
    }
}
