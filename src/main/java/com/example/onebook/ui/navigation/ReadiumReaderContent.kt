package com.example.onebook.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.ReadiumReaderScreen
import com.example.onebook.ui.viewmodel.ReaderViewModel

/**
 * Route `readium_reader/{bookId}?chapterPath={chapterPath}`: loads the book, at the given chapter
 * or else at its saved progress, into the reader's view model and shows it.
 */
@Composable
fun ReadiumReaderContent(navController: NavHostController) {
    val arguments = remember(navController) { navController.currentBackStackEntry?.arguments }
    val bookId = arguments?.getLong("bookId") ?: 0L
    val readerViewModel: ReaderViewModel = hiltViewModel()
    LaunchedEffect(bookId) {
        readerViewModel.loadBook(bookId, arguments?.getString("chapterPath"))
    }
    ReadiumReaderScreen(
        bookId = bookId,
        readerViewModel = readerViewModel,
        onBackClick = { navController.popBackStack() },
        onNavigateToSettings = { navController.navigate("profile/settings") }
    )
}
