/*
 * Reads the route arguments once, asks the reader view model to load the book, and passes the
 * remaining arguments and two navigation callbacks to the reader screen.
 */
package com.example.onebook.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.ReaderScreen
import com.example.onebook.ui.viewmodel.ReaderViewModel

/**
 * Route `reader/{bookId}?chapterPath&targetSentence&preventUpdateProgress`: loads the book, at the
 * given chapter or else at its saved progress, into the reader's view model and shows it.
 */
@Composable
fun ReaderContent(navController: NavHostController) {
    // Keyed on navController, so the arguments come from the back stack entry that is current at
    // first composition and are not read again on recomposition.
    val arguments = remember(navController) { navController.currentBackStackEntry?.arguments }
    val bookId = arguments?.getLong("bookId") ?: 0L
    val readerViewModel: ReaderViewModel = hiltViewModel()
    // Keyed on bookId, so loading runs once per id instead of on every recomposition; a missing
    // bundle gives id 0.
    LaunchedEffect(bookId) {
        readerViewModel.loadBook(bookId, arguments?.getString("chapterPath"))
    }
    ReaderScreen(
        readerViewModel = readerViewModel,
        targetSentence = arguments?.getString("targetSentence"),
        preventUpdateProgress = arguments?.getBoolean("preventUpdateProgress") ?: false,
        onBackClick = { navController.popBackStack() },
        onNavigateToSettings = { navController.navigate("profile/settings") }
    )
}
