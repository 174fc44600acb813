/*
 * Renders the bookshelf screen and turns its two callbacks into navigation: one pushes the
 * add-book route, the other starts an activity for the chosen book.
 */
package com.example.onebook.ui.navigation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.onebook.ui.folio.GalleLioEpubActivity
import com.example.onebook.ui.screens.BookshelfScreen
import com.example.onebook.ui.viewmodel.BookshelfViewModel

/** Route `bookshelf`: a tapped book opens in GalleLio; ＋ goes to `add_book`. */
@Composable
fun BookshelfContent(bookshelfViewModel: BookshelfViewModel, navController: NavHostController, context: Context) {
    // The book is looked up in the list's current value at the moment of the tap; if no book has
    // that id, the tap does nothing.
    BookshelfScreen(
        viewModel = bookshelfViewModel,
        onNavigateToAddBook = { navController.navigate(Screen.AddBook.route) },
        onOpenWithGalleLio = { bookId ->
            bookshelfViewModel.books.value.find { it.id == bookId }
                ?.let { GalleLioEpubActivity.start(context, it.filePath, it.id) }
        }
    )
}
