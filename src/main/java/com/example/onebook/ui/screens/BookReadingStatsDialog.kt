/*
 * Builds the per-book reading statistics dialog from a map of "yyyy-MM-dd" keys to milliseconds
 * read that day. BookReadingStatsDialog picks one of three states: a spinner while loading, a
 * placeholder when stats is null, or the full stats view. The stats view stacks four parts:
 * summary pills, a 12-week heatmap, a colour legend and a month calendar. The heatmap, legend and
 * calendar read the same HEATMAP_* colours, so a change to one palette entry shows up in all
 * three.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.onebook.data.local.entities.Book
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Turns a duration into whole hours and leftover whole minutes, dropping seconds. For example,
 * 5,400,000 ms gives h=1 and m=30, so "1 小时 30 分钟". Exactly 7,200,000 ms gives "2 小时". Anything
 * from 1 to 59,999 ms falls to the else branch as "0 分钟". Zero or negative input returns the
 * no-record text instead.
 */
fun formatBookReadingDuration(ms: Long): String {
    if (ms <= 0L) return "暂无记录"
    val h = ms / 3600000L
    val m = (ms % 3600000L) / 60000L
    return when {
        h > 0 && m > 0 -> "$h 小时 $m 分钟"
        h > 0 -> "$h 小时"
        else -> "$m 分钟"
    }
}

/** 无记录为灰色，阅读越多绿色越深 */
private val HEATMAP_EMPTY = Color(0xFFEBEDF0)
/**
 * LOW, MID and HIGH are the three non-empty levels that heatmapColor picks from. LOW is also
 * reused as the fill for any day with reading in ReadingMonthCalendar.
 */
private val HEATMAP_LOW = Color(0xFFC8E6C9)
private val HEATMAP_MID = Color(0xFF66BB6A)
private val HEATMAP_HIGH = Color(0xFF2E7D32)

@Composable
fun BookReadingStatsDialog(
    book: Book,
    stats: BookshelfViewModel.BookReadingStatsUi?,
    loading: Boolean,
    onDismiss: () -> Unit
) {
    // onDismissRequest and the close button both call the same onDismiss, so the caller owns
    // hiding the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            tonalElevation = 6.dp
        ) {
            // The column scrolls vertically because the heatmap and six-row calendar together can
            // be taller than the dialog window.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = book.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The order of branches matters: loading wins even when stale stats are present,
                // and a null stats only shows the placeholder once loading is false.
                when {
                    loading -> Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                    stats == null -> Text(
                        text = "暂无记录",
                        color = Color(0xFF757575)
                    )
                    else -> {
                        ReadingStatsSummary(book, stats)
                        ReadingHeatmap(byDate = stats.byDate, weeks = 12)
                        HeatmapLegend()
                        ReadingMonthCalendar(byDate = stats.byDate)
                    }
                }
                // The close button sits outside the when, so it shows in every state, including
                // while loading.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("关闭")
                }
            }
        }
    }
}

@Composable
internal fun ReadingStatsSummary(book: Book, stats: BookshelfViewModel.BookReadingStatsUi) {
    val totalTxt = formatBookReadingDuration(stats.totalMs)
    // A fraction becomes a clamped whole percent. For example, 0.456 gives 45.6, which rounds to
    // 46. A value above 1 is capped at 100.
    val progressPct = (book.readingProgress * 100f).roundToInt().coerceIn(0, 100)
    // The formatter is rebuilt and run only when lastReadTime changes, not on every recomposition.
    val lastTxt = remember(book.lastReadTime) {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(book.lastReadTime))
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        StatPill(
            label = "总阅读时长",
            value = totalTxt,
            container = Color(0xFFE3F2FD),
            labelColor = Color(0xFF1565C0)
        )
        StatPill(
            label = "阅读进度",
            value = "$progressPct%",
            container = Color(0xFFE8F5E9),
            labelColor = Color(0xFF2E7D32)
        )
        StatPill(
            label = "最近打开",
            value = lastTxt,
            container = Color(0xFFFFF3E0),
            labelColor = Color(0xFFE65100)
        )
        // The note explaining how reading time is counted appears only when no time has been
        // recorded.
        if (stats.totalMs <= 0L) {
            Text(
                text = "说明：从本次应用更新后，在阅读器内停留超过约 3 秒的时长会计入本书（按日汇总）。",
                color = Color(0xFF757575),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun StatPill(
    label: String,
    value: String,
    container: Color,
    labelColor: Color
) {
    // A full-width tinted card with the label drawn above the value. The caller supplies the tint
    // and label colour for each pill.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = container
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Text(
                text = label,
                color = labelColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = value,
                color = Color(0xFF212121),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
internal fun HeatmapLegend() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "少",
            color = Color(0xFF9E9E9E),
            fontSize = 11.sp
        )
        Spacer(Modifier.size(6.dp))
        // The swatches are listed in the same order as the levels in heatmapColor, so the row
        // reads from no reading (少) to most reading (多).
        listOf(HEATMAP_EMPTY, HEATMAP_LOW, HEATMAP_MID, HEATMAP_HIGH).forEach { c ->
            Box(
                Modifier
                    .padding(horizontal = 2.dp)
                    .size(12.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(c)
            )
        }
        Spacer(Modifier.size(6.dp))
        Text(
            text = "多",
            color = Color(0xFF9E9E9E),
            fontSize = 11.sp
        )
    }
}

@Composable
internal fun ReadingHeatmap(byDate: Map<String, Long>, weeks: Int) {
    // The date formatter must produce the same "yyyy-MM-dd" keys that byDate uses, or every lookup
    // misses and the cell counts as zero.
    val fmt = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }
    // With weeks = 12 this is 84 cells. The walk starts 83 days back, so the last cell is the
    // current day.
    val days = weeks * 7
    // The list and its maximum are recomputed only when byDate or weeks change. Calendar.add rolls
    // over month and year boundaries on its own.
    val (daysMs, maxMs) = remember(byDate, weeks) {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -(days - 1))
        val list = ArrayList<Long>(days)
        repeat(days) {
            val key = fmt.format(cal.time)
            list.add(byDate[key] ?: 0L)
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // The maximum is held at 1 or more, so heatmapColor never divides by zero when every day
        // is empty.
        val mx = list.maxOrNull()?.coerceAtLeast(1L) ?: 1L
        list to mx
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Each column is one run of 7 consecutive days. Index w * 7 + d runs oldest to newest, top
        // to bottom and then left to right.
        for (w in 0 until weeks) {
            Column(
                modifier = Modifier.padding(end = 3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                for (d in 0 until 7) {
                    val idx = w * 7 + d
                    // getOrElse returns 0 for any index past the list, which draws an empty cell.
                    val ms = daysMs.getOrElse(idx) { 0L }
                    val color = heatmapColor(ms, maxMs)
                    Box(
                        Modifier
                            .size(11.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(color)
                    )
                }
            }
        }
    }
}

/**
 * Colour is chosen by each day's share of the busiest day in the window. For example, with maxMs =
 * 3,600,000: 1,000,000 ms gives t ≈ 0.28 and LOW; 2,000,000 gives t ≈ 0.56 and MID; the busiest
 * day itself gives t = 1 and HIGH.
 */
private fun heatmapColor(ms: Long, maxMs: Long): Color {
    if (ms <= 0L) return HEATMAP_EMPTY
    val t = (ms.toFloat() / maxMs).coerceIn(0f, 1f)
    return when {
        t < 0.33f -> HEATMAP_LOW
        t < 0.66f -> HEATMAP_MID
        else -> HEATMAP_HIGH
    }
}

@Composable
internal fun ReadingMonthCalendar(byDate: Map<String, Long>, monthOffset: Int, onMonthOffsetChange: (Int) -> Unit) {
    // 0 is the current month and negative values are earlier months.
    val fmtYmd = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val titleFmt = remember { SimpleDateFormat("yyyy 年 M 月", Locale.getDefault()) }
    // base is the current date shifted by monthOffset months. Only its year and month are read
    // below.
    val base = remember(monthOffset) {
        Calendar.getInstance().apply { add(Calendar.MONTH, monthOffset) }
    }
    val year = base.get(Calendar.YEAR)
    val month = base.get(Calendar.MONTH)
    // first is pinned to midnight on day 1 of the shown month. It drives the title, the day count
    // and the leading blanks.
    val first = Calendar.getInstance().apply {
        set(Calendar.YEAR, year)
        set(Calendar.MONTH, month)
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // getActualMaximum gives the real length of the shown month, so February returns 28 or 29 as
    // that year needs.
    val daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH)
    // DAY_OF_WEEK counts Sunday as 1, so subtracting SUNDAY maps Sunday to 0 through Saturday to
    // 6. This matches the header below, which starts on 日 (Sunday).
    val firstDow = (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY).let { if (it < 0) 0 else it }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrows only report offset minus or plus one. The caller must store the new value
            // and pass it back for the month to change.
            IconButton(onClick = { onMonthOffsetChange(monthOffset - 1) }) {
                Text("‹", fontSize = 22.sp, fontWeight = FontWeight.Medium)
            }
            Text(
                text = titleFmt.format(first.time),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp
            )
            IconButton(onClick = { onMonthOffsetChange(monthOffset + 1) }) {
                Text("›", fontSize = 22.sp, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(8.dp))
        val weekdays = listOf("日", "一", "二", "三", "四", "五", "六")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            weekdays.forEach { w ->
                Text(
                    text = w,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF9E9E9E),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // dayNum moves forward only in cells that show a date, so it always holds the next day
        // number to place.
        var dayNum = 1
        // Six rows of seven give 42 cells, which covers the largest case: a 31-day month whose day
        // 1 falls in column 6 needs cells up to index 36.
        for (row in 0 until 6) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0 until 7) {
                    val cellIndex = row * 7 + col
                    // Cells before firstDow are the blanks before day 1, and cells after dayNum
                    // passes daysInMonth are trailing blanks. For example, a 30-day month starting
                    // on a Wednesday has firstDow = 3, so day 1 lands in cell 3 and day 30 in cell
                    // 32.
                    val show = cellIndex >= firstDow && dayNum <= daysInMonth
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        if (show) {
                            val d = dayNum
                            dayNum++
                            val cal = first.apply { set(Calendar.DAY_OF_MONTH, d) }
                            val key = fmtYmd.format(cal.time)
                            val ms = byDate[key] ?: 0L
                            val today = Calendar.getInstance()
                            // The cell counts as today only when the year, month and day all match
                            // the current date.
                            val isToday = year == today.get(Calendar.YEAR) &&
                                month == today.get(Calendar.MONTH) &&
                                d == today.get(Calendar.DAY_OF_MONTH)
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            // A day with reading keeps the green fill even when it
                                            // is today. Today still gets its border from the
                                            // modifier below.
                                            ms > 0L -> HEATMAP_LOW
                                            isToday -> Color(0xFFE3F2FD)
                                            else -> Color.Transparent
                                        }
                                    )
                                    .then(
                                        if (isToday) {
                                            Modifier.border(1.dp, Color(0xFF1976D2), CircleShape)
                                        } else {
                                            Modifier
                                        }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = d.toString(),
                                    fontSize = 13.sp,
                                    fontWeight = if (ms > 0L) FontWeight.SemiBold else FontWeight.Normal,
                                    color = if (ms > 0L) Color(0xFF1B5E20) else Color(0xFF424242)
                                )
                            }
                        } else {
                            // Blank cells reserve the same 32dp as a date cell, so every week row
                            // keeps the same height and column widths.
                            Spacer(Modifier.size(32.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
