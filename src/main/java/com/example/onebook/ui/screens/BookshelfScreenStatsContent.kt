/*
 * Renders the body of a statistics dialog for one book from four pieces of observable state that
 * the caller creates and shares with this class. Reading those states inside the composable makes
 * the content recompose whenever the caller updates them. The body shows the book title, then
 * exactly one of three states (a progress spinner, an error message, or the computed counts with a
 * level ring chart), then a button. The button writes all four states back to their empty values,
 * so closing is done through the same shared state.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onebook.data.local.entities.Book
import com.example.onebook.ui.viewmodel.BookshelfViewModel

/**
 * Holds references to the caller's state objects rather than copies, so writes made here, such as
 * those in the close action, are seen by the caller.
 */
internal class BookshelfScreenStatsContent(
    val statsDialogBook: MutableState<Book?>,
    val statsData: MutableState<BookshelfViewModel.BookAnalysisStats?>,
    val statsError: MutableState<String?>,
    val statsLoading: MutableState<Boolean>
) {

    /**
     * Declared as an operator so an instance can be called like a composable function, for example
     * `content()`.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("书籍分析", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(6.dp))
            // A missing book gives an empty title line, which keeps the layout in place.
            val bookTitle = statsDialogBook.value?.title ?: ""
            Text(bookTitle, style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF757575)), textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(16.dp))
            // Loading takes precedence, then error, then data. For example, if loading is false,
            // the error is "x" and data is non-null, only the error is shown.
            if (statsLoading.value) {
                CircularProgressIndicator(strokeWidth = 2.5.dp)
                Spacer(Modifier.height(10.dp))
                Text("正在统计...", color = Color(0xFF888888), style = MaterialTheme.typography.bodyMedium)
            } else if (statsError.value != null) {
                // The state value is read again here, so the elvis fallback supplies a non-null
                // String for Text.
                Text(statsError.value ?: "", color = MaterialTheme.colorScheme.error)
            } else if (statsData.value != null) {
                // Reads the data once into a local, so the counts and the chart below all use the
                // same value.
                val stats = statsData.value!!
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text("字数", color = Color(0xFF9E9E9E), fontSize = 12.sp)
                        Text("${stats.characterCount}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text("单词数", color = Color(0xFF9E9E9E), fontSize = 12.sp)
                        Text("${stats.wordCount}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text("唯一词", color = Color(0xFF9E9E9E), fontSize = 12.sp)
                        Text("${stats.uniqueWordCount}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Passes both the ratios and the raw counts per level to the chart.
                CEFRRingChart(levelRatios = stats.levelRatios, levelCounts = stats.levelCounts)
            }
            // This spacer is outside the branches, so it and the button appear in every state.
            Spacer(Modifier.height(16.dp))

            // Closes the dialog and clears the statistics state
            val closeStats = remember(statsDialogBook, statsData, statsError, statsLoading) {
                {
                    statsDialogBook.value = null
                    statsData.value = null
                    statsError.value = null
                    // Resetting loading as well means a later open does not start with a leftover
                    // spinner.
                    statsLoading.value = false
                }
            }
            TextButton(
                onClick = closeStats,
                content = { Text("关闭") }
            )
        }
    }
}
