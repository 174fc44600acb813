package com.example.onebook.ui.navigation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.VocabularyScreen
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import com.example.onebook.ui.viewmodel.VocabularyViewModel

/**
 * Route `vocabulary`: the shelf's books name the sources; an entry opens its video at its time, or
 * its chapter at its sentence without moving the reading progress.
 */
@Composable
fun VocabularyContent(
    bookshelfViewModel: BookshelfViewModel,
    context: Context,
    navController: NavHostController,
    vocabularyViewModel: VocabularyViewModel = hiltViewModel()
) {
    val books by bookshelfViewModel.books.collectAsState()
    VocabularyScreen(
        viewModel = vocabularyViewModel,
        books = books,
        onNavigateToVideo = { videoId, startTime -> navController.navigate("video_player/$videoId?startTime=$startTime") },
        onNavigateToReader = { bookId, chapterPath, sentence ->
            navController.navigate(
                "reader/$bookId?chapterPath=${Uri.encode(chapterPath)}&targetSentence=${Uri.encode(sentence)}&preventUpdateProgress=true"
            )
        }
    )
}
