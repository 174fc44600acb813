/*
 * Renders the body of a reading-statistics dialog for one book: a header with an icon and label,
 * the book's title, then one of three states, and a close button. While loading is true it shows a
 * spinner. When loading is false and stats is null it shows an error line. Otherwise it shows a
 * summary and passes the same stats.byDate map to a 12-week heatmap, its legend and a month
 * calendar. Closing is left to the caller through onDismiss.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onebook.data.local.entities.Book
import com.example.onebook.ui.viewmodel.BookshelfViewModel

@Composable
internal fun BookReadingStatsDialogContent(
    book: Book,
    loading: Boolean,
    stats: BookshelfViewModel.BookReadingStatsUi?,
    onDismiss: () -> Unit,
) {
    // verticalScroll lets the summary, heatmap and calendar scroll instead of being clipped when
    // together they are taller than the space available.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.PieChart,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF1976D2),
            )
            Spacer(Modifier.size(8.dp))
            Text(
                text = "阅读统计",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        Spacer(Modifier.height(6.dp))
        // A long title is cut off after two lines.
        Text(
            text = book.title,
            style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF616161)),
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // Branch order matters: loading is checked first, so a non-null stats is hidden while
        // loading is still true, and null stats only counts as a failure once loading is false.
        when {
            loading -> {
                CircularProgressIndicator(strokeWidth = 2.5.dp)
                Spacer(Modifier.height(8.dp))
                Text("加载中…", color = Color(0xFF888888), fontSize = 14.sp)
            }
            stats == null -> {
                Text("无法加载统计", color = MaterialTheme.colorScheme.error)
            }
            else -> {
                ReadingStatsSummary(book, stats)
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "近 12 周热力图",
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // The weeks value matches the 12 in the label text above, so changing one means
                // changing the other.
                ReadingHeatmap(byDate = stats.byDate, weeks = 12)
                Spacer(Modifier.height(6.dp))
                HeatmapLegend()
                Spacer(Modifier.height(18.dp))
                ReadingMonthCalendar(byDate = stats.byDate)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Alignment.End overrides the Column's centered alignment for this button only, placing it
        // at the trailing edge.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text("关闭")
        }
    }
}
