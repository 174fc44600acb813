/*
 * Exercises the bookshelf screen and its view model in Compose on Robolectric, against the app's
 * Room database. Each test builds a BookshelfViewModel from the database's DAOs, shows
 * BookshelfScreen, and polls the semantics tree while the view model works in the background. Book
 * actions go through the overflow button found beside each title. The tests cover the first-start
 * demo import, picking an EPUB through the document picker, deleting one book and clearing the
 * shelf, chapter text analysis, and the reading-time heatmap, which is checked pixel by pixel in a
 * drawn bitmap.
 */
package com.example.onebook.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.di.DatabaseModule
import com.example.onebook.epub
import com.example.onebook.ui.navigation.AddBookContent
import com.example.onebook.ui.screens.BookshelfScreen
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import com.example.onebook.ui.viewmodel.BookshelfViewModel_Factory
import com.example.onebook.utils.EpubParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class BookshelfTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * order = 0 makes this rule wrap the compose rule, so it is in effect before that rule
     * launches ComponentActivity.
     */
    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    // Coroutines of the screens' scopes resume on the main thread between frames, as on a device
    // (with the default effect context they resume on IO threads, mid-frame, and a state write
    // can be lost)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * The assertions read this same database directly, so they see the rows the view model wrote.
     */
    private val db = DatabaseModule.provideAppDatabase(context)

    @After
    fun closeDatabase() {
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /** As BookshelfViewModel_Factory builds it from DatabaseModule's DAOs. */
    private fun viewModel() = BookshelfViewModel_Factory.newInstance(
        db.bookDao(), db.chapterDao(), db.intensiveReadingDao(), db.wordLevelDao(), db.bookReadingDayDao(), EpubParser(), context
    )

    /**
     * The navigation callbacks do nothing, because these tests stay on the shelf.
     */
    private fun shelf(vm: BookshelfViewModel) = compose.setContent { BookshelfScreen(vm, onNavigateToAddBook = {}, onOpenWithGalleLio = {}) }

    /**
     * Polls for up to 20 seconds until some node contains text as a substring (present) or none
     * does (present = false), so labels with extra text around the title still match.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** A book that is already on the shelf, so the view model imports no demo book. */
    private fun insertBook(title: String) = runBlocking {
        // No cover and an empty file path; the insert's result is used as the book id by the tests
        // that need it.
        db.bookDao().insertBook(Book(title = title, author = "A", coverPath = null, filePath = ""))
    }

    private fun bookMenu(title: String, item: String) {
        waitForText(title)
        // Matching the button by its description and by a parent holding the title picks the right
        // book's menu when several are shown.
        compose.onNode(hasContentDescription("书籍操作") and hasParent(hasText(title))).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun firstStartImportsTheDemoBookAndTheShelfShowsIt() {
        shelf(viewModel())
        // With an empty database the view model imports a demo book on its own.
        waitForText("A Small Demo Book")
        compose.onNodeWithText("OneBook").assertExists()
        compose.onNodeWithText("已读 0%").assertExists()
        val book = runBlocking { db.bookDao().getAllBooks().first() }.single()
        // The demo book is the single row and was stored as three chapters.
        assertEquals(3, runBlocking { db.chapterDao().getChaptersByBookId(book.id) }.size)
    }

    @Test
    fun pickedEpubShowsAPlaceholderThenTheBookWithChapters_andAFileThatIsNoEpubAnError() {
        // A book is already on the shelf, so no demo import runs alongside the picked file.
        insertBook("Old Book")
        val vm = viewModel()
        // A NavHost with both routes lets the add button open AddBookContent and the import return
        // to the shelf, as in the app.
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "bookshelf") {
                composable("bookshelf") { BookshelfScreen(vm, { nav.navigate("add_book") }, {}) }
                composable("add_book") { AddBookContent(vm, nav) }
            }
        }
        // Each pick taps add and then the file chooser, checks that an ACTION_OPEN_DOCUMENT
        // request was started for a result, and answers it with RESULT_OK and the given file URI.
        fun pick(uri: Uri) {
            compose.onNodeWithContentDescription("添加").performClick()
            compose.onNodeWithText("选择文件").performClick()
            val activity = shadowOf(compose.activity)
            val request = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        pick(Uri.fromFile(epub(File(context.cacheDir, "picked.epub"), "Picked Book", "Hello there.")))
        // back on the shelf at once, with the file's name and the import's percent until the book is read
        // (the import runs on its own thread: on a fast machine it may be done before the first look)
        compose.waitUntil(20_000) {
            // waitForIdle inside the condition lets the composition settle before each look.
            compose.waitForIdle()
            listOf("picked", "Picked Book").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        waitForText("Picked Book")
        waitForText("正在导入...", present = false)
        val book = vm.books.value.first { it.title == "Picked Book" }
        assertEquals(listOf("Chapter 1", "Chapter 2"), runBlocking { db.chapterDao().getChaptersByBookId(book.id) }.map { it.title })

        // A file named .epub that holds plain text, so opening it as a zip fails.
        pick(Uri.fromFile(File(context.cacheDir, "notes.epub").apply { writeText("plain text") }))
        // The failure shows up only as a toast carrying the zip error's message.
        compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "导入失败：zip END header not found" }
        waitForText("正在导入...", present = false)
        // Still two rows, Old Book and Picked Book, so the failed import left no book behind.
        assertEquals(2, runBlocking { db.bookDao().getBookCount() })
    }

    @Test
    fun deletingABookAndClearingTheShelfRemoveRowsChaptersAndFiles() {
        val vm = viewModel()
        shelf(vm)
        // The demo book is imported here too, which gives two books for the delete and the clear.
        waitForText("A Small Demo Book")
        // importBook is called on the view model directly, without the picker.
        vm.importBook(Uri.fromFile(epub(File(context.cacheDir, "second.epub"), "Second Book", "Two.")))
        waitForText("Second Book")
        waitForText("正在导入...", present = false)
        runBlocking {
            // An intensive reading for book id 1; it is checked only after the whole shelf is
            // cleared.
            db.intensiveReadingDao().insertReading(
                IntensiveReading(originalText = "x", context = "x", translation = "x", analysisJson = "{}", sourceBookId = 1, sourceChapterPath = null)
            )
        }
        // single() fails unless exactly one book has the demo title and exactly one does not.
        val (demo, second) = vm.books.value.partition { it.title == "A Small Demo Book" }.let { it.first.single() to it.second.single() }

        bookMenu("A Small Demo Book", "删除")
        // This second tap confirms the dialog that the menu item opened.
        compose.onNodeWithText("删除").performClick()
        // Waits until both the book file and its cover are gone from disk, so the demo book must
        // have had a cover path.
        compose.waitUntil(20_000) { !File(demo.filePath).exists() && !File(demo.coverPath!!).exists() }
        waitForText("A Small Demo Book", present = false)
        runBlocking {
            assertTrue(db.chapterDao().getChaptersByBookId(demo.id).isEmpty())
            assertEquals(2, db.chapterDao().getChaptersByBookId(second.id).size)
        }

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("清空书架").performClick()
        compose.onNodeWithText("清空").performClick()
        // Clearing removes both the books and imported_books directories under filesDir.
        compose.waitUntil(20_000) { !File(context.filesDir, "books").exists() && !File(context.filesDir, "imported_books").exists() }
        waitForText("书架还是空的")
        runBlocking {
            assertTrue(db.chapterDao().getChaptersByBookId(second.id).isEmpty())
            assertEquals(0, db.intensiveReadingDao().getCount())
        }
    }

    @Test
    fun analysisCountsCharactersWordsAndCefrLevelsOfTheChapters() {
        val id = insertBook("Known Text")
        // The chapter file is written under filesDir, and the chapter row refers to it by absolute
        // path.
        val chapter = File(context.filesDir, "books/1/a.xhtml").apply {
            parentFile!!.mkdirs()
            writeText("<html><body><p>The Book and a library.</p><p>Don't read the harbour zyzzyva book, x!</p></body></html>")
        }
        runBlocking { db.chapterDao().insertChapters(listOf(Chapter(bookId = id, title = "C", filePath = chapter.absolutePath, chapterOrder = 0))) }
        shelf(viewModel())
        bookMenu("Known Text", "书籍分析")
        // This label appears only once the analysis result is showing.
        waitForText("唯一词")
        // 52 characters; the words book, library, read, harbour, zyzzyva, book (stop words and single letters dropped)
        listOf("52", "6", "5").forEach { compose.onNodeWithText(it).assertExists() }
        // The level rows count the 5 unique words: 2 + 1 + 0 + 1 + 0 + 1 = 5. Each share is count
        // / 5, for example A1 2 / 5 = 40.0%, and a single word is 20.0%.
        listOf("A1 2 · 40.0%", "A2 1 · 20.0%", "B1 0 · 0.0%", "B2 1 · 20.0%", "C2 0 · 0.0%", "未分级 1 · 20.0%")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun readingTimeShowsTheTotalAndA12WeekHeatmapOfTheReadingDays() {
        val id = insertBook("Timed Book")
        // Days are stored under local date strings in this format, counted back from today.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        runBlocking {
            // days back to minutes read; 84 days back is outside the 12 weeks
            mapOf(0 to 60, 10 to 30, 83 to 15, 84 to 60).forEach { (back, minutes) ->
                val day = fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }.time)
                db.bookReadingDayDao().addDuration(id, day, minutes * 60_000L)
            }
        }
        shelf(viewModel())
        bookMenu("Timed Book", "阅读统计")
        // The total is 60 + 30 + 15 + 60 = 165 minutes, or 2 h 45 min. It includes the day 84
        // back, which the heatmap leaves out.
        waitForText("2 小时 45 分钟")

        // The statistics are shown in a dialog, so the dialog window's decor view is drawn, not
        // the activity's view.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val empty = 0xFFEBEDF0.toInt()
        // x0 and y0 are minimums taken separately over all empty-coloured pixels, so the grid's
        // top-left cell need not be empty itself (here it holds 15 minutes).
        var (x0, y0) = Int.MAX_VALUE to Int.MAX_VALUE
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            if (bitmap.getPixel(x, y) == empty) { x0 = minOf(x0, x); y0 = minOf(y0, y) }
        }
        // Cells of 11 px, 3 px apart at mdpi, 7 days a column: 83 days back at the top left, today last
        val cells = (0 until 84).map { i -> bitmap.getPixel(x0 + i / 7 * 14 + 5, y0 + i % 7 * 14 + 5) }
        val expected = MutableList(84) { empty }.apply {
            // The index is 83 minus days back: index 0 is 83 days back (15 min), 73 is 10 days
            // back (30 min), and 83 is today (60 min). All other cells must be empty.
            this[0] = 0xFFC8E6C9.toInt(); this[73] = 0xFF66BB6A.toInt(); this[83] = 0xFF2E7D32.toInt()
        }
        assertEquals(expected, cells)
    }
}
