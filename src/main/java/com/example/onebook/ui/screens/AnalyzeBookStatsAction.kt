/*
 * Runs the view model's statistics analysis for one book, stores the result or a fixed error
 * message in the shared states, and then clears the loading flag.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.Book
import com.example.onebook.ui.viewmodel.BookshelfViewModel

import kotlinx.coroutines.CoroutineScope

internal class AnalyzeBookStatsAction(
    private val viewModel: BookshelfViewModel,
    private val book: Book,
    private val statsData: MutableState<BookshelfViewModel.BookAnalysisStats?>,
    private val statsError: MutableState<String?>,
    private val statsLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            viewModel.analyzeBookStats(book.id)
        }.onSuccess {
            statsData.value = it
        }.onFailure {
            statsError.value = "统计失败，请稍后重试"
        }
        // This runs after both outcomes, so loading ends even when the analysis throws.
        statsLoading.value = false
    }
}
