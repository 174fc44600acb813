/*
 * Renders the bookshelf from the view model's books and booksReady flows: a spinner until
 * booksReady is true, an empty-shelf hint, or a lazy list of BookRow items keyed by book id. Each
 * row's menu sets one of the remembered states here (bookToDelete, readingTimeDialogBook,
 * statsDialogBook). The matching dialog is drawn after the Scaffold while that state is non-null,
 * and closing the dialog resets the state. The analysis path resets statsData, statsError and
 * statsLoading, then launches AnalyzeBookStatsAction in this screen's coroutine scope, which
 * writes back into the same states. The top bar shares showMenu and showClearDialog with this
 * screen.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.example.onebook.data.local.entities.Book
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The shelf: the top bar (BookshelfTopBar), one row per book (a book still importing shows
 * its percent), and each book's menu with reading time, analysis and delete, with their dialogs.
 */
@Composable
fun BookshelfScreen(
    viewModel: BookshelfViewModel,
    onNavigateToAddBook: () -> Unit,
    onOpenWithGalleLio: (Long) -> Unit
) {
    // collectAsState reads each flow's current value, and every new emission recomposes the
    // screen.
    val books by viewModel.books.collectAsState()
    // booksReady is checked before books.isEmpty() in the when below, so an empty list seen before
    // loading finishes shows the spinner, not the empty-shelf hint.
    val booksReady by viewModel.booksReady.collectAsState()
    // These are held with remember, not rememberSaveable, so an open dialog or menu survives
    // recomposition but not a configuration change.
    val showMenu = remember { mutableStateOf(false) }
    val showClearDialog = remember { mutableStateOf(false) }
    val bookToDelete = remember { mutableStateOf<Book?>(null) }
    val readingTimeDialogBook = remember { mutableStateOf<Book?>(null) }
    val statsDialogBook = remember { mutableStateOf<Book?>(null) }
    val statsData = remember { mutableStateOf<BookshelfViewModel.BookAnalysisStats?>(null) }
    val statsError = remember { mutableStateOf<String?>(null) }
    val statsLoading = remember { mutableStateOf(false) }
    // The scope is tied to this composition, so an analysis still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    Scaffold(topBar = { BookshelfTopBar(showMenu, onNavigateToAddBook, viewModel, showClearDialog)() }) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        when {
            !booksReady -> Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            books.isEmpty() -> Box(modifier, contentAlignment = Alignment.Center) {
                Text("书架还是空的，点 + 添加书籍", color = Color.Gray)
            }
            else -> LazyColumn(modifier) {
                // Keying rows by book id keeps each row's remembered menu state with its own book
                // when books are added, removed or reordered. Analysis clears statsData and
                // statsError and sets statsLoading before launching, so the dialog opens on a
                // spinner with no leftover result from a previous book. AnalyzeBookStatsAction
                // then stores the result or an error and clears loading in either case.
                items(books, key = { it.id }) { book ->
                    BookRow(
                        book = book,
                        onClick = OpenBookAction(onOpenWithGalleLio, book),
                        onDelete = RequestDeleteBookAction(book, bookToDelete),
                        onReadingTime = ShowReadingStatsAction(book, readingTimeDialogBook),
                        onAnalyze = {
                            statsDialogBook.value = book
                            statsData.value = null
                            statsError.value = null
                            statsLoading.value = true
                            scope.launch(block = AnalyzeBookStatsAction(viewModel, book, statsData, statsError, statsLoading))
                        }
                    )
                }
            }
        }
    }

    // The reading-time dialog exists only while readingTimeDialogBook holds a book. produceState
    // starts at null and is keyed by book.id, so opening another book restarts the load and shows
    // the loading state again.
    readingTimeDialogBook.value?.let { book ->
        val stats = produceState<BookshelfViewModel.BookReadingStatsUi?>(null, book.id) {
            // stats stays null until this suspend call returns, and the dialog's loading flag is
            // derived from stats == null.
            value = viewModel.loadBookReadingStats(book.id)
        }.value
        // A tap outside the dialog and the content's onDismiss both clear readingTimeDialogBook.
        // That removes the dialog, and leaving composition cancels produceState's coroutine if it
        // is still loading.
        Dialog(onDismissRequest = { readingTimeDialogBook.value = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                BookReadingStatsDialogContent(book, loading = stats == null, stats = stats, onDismiss = { readingTimeDialogBook.value = null })
            }
        }
    }
    // The dialog content gets the same four states that onAnalyze and AnalyzeBookStatsAction
    // write. Closing clears only statsDialogBook, so an analysis still running keeps going and may
    // still store its result.
    if (statsDialogBook.value != null) {
        Dialog(onDismissRequest = { statsDialogBook.value = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                BookshelfScreenStatsContent(statsDialogBook, statsData, statsError, statsLoading)()
            }
        }
    }
    // Confirming calls viewModel.deleteBook and clears bookToDelete in the same click, so the
    // dialog closes right after the delete is requested.
    bookToDelete.value?.let { book ->
        AlertDialog(
            onDismissRequest = { bookToDelete.value = null },
            title = { Text("删除书籍") },
            text = { Text("确定删除《${book.title}》吗？") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteBook(book); bookToDelete.value = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { bookToDelete.value = null }) { Text("取消") } }
        )
    }
    // Set by the top bar's 清空书架 item; confirming calls clearLibrary and hides the dialog.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("清空书架") },
            text = { Text("将删除所有书籍和精读记录，确定吗？") },
            confirmButton = {
                TextButton(onClick = { viewModel.clearLibrary(); showClearDialog.value = false }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { showClearDialog.value = false }) { Text("取消") } }
        )
    }
}

/** One book: cover, title, author and progress; an importing book has no menu and no tap. */
@Composable
private fun BookRow(
    book: Book,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onReadingTime: () -> Unit,
    onAnalyze: () -> Unit
) {
    // The menu flag is per row, so opening one book's menu never opens another's.
    var menu by remember { mutableStateOf(false) }
    // clickable is disabled while the book is importing, so a book whose import has not finished
    // cannot be opened by a tap.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !book.isImporting, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The grey 48×68dp box keeps the row layout the same when a book has no cover; when a
        // cover path exists, the image is cropped to fill the box.
        Box(Modifier.size(48.dp, 68.dp).background(Color(0xFFE0E0E0), RoundedCornerShape(4.dp))) {
            if (book.coverPath != null) {
                AsyncImage(model = File(book.coverPath), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(book.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(book.author, color = Color.Gray, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            if (book.isImporting) {
                // importProgress is shown as a percent and divided by 100f for the indicator's 0–1
                // range, e.g. 45 becomes 0.45.
                LinearProgressIndicator(progress = { book.importProgress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                Text("导入中 ${book.importProgress}%", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            } else {
                // readingProgress is treated as a 0–1 fraction: 0.376 × 100 = 37.6, which rounds
                // to 38 and shows as 已读 38%.
                Text("已读 ${(book.readingProgress * 100).roundToInt()}%", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Importing books get no menu, so reading time, analysis and delete are reachable only
        // after the import ends.
        if (!book.isImporting) {
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "书籍操作") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each item closes the menu before running its action.
                    DropdownMenuItem(text = { Text("阅读统计") }, onClick = { menu = false; onReadingTime() })
                    DropdownMenuItem(text = { Text("书籍分析") }, onClick = { menu = false; onAnalyze() })
                    DropdownMenuItem(text = { Text("删除") }, onClick = { menu = false; onDelete() })
                }
            }
        }
    }
}
