/*
 * Instrumented Compose tests run on the app's own MainActivity. Each waits by polling the
 * semantics tree for texts, with waitUntil and a 20 s limit, and lets the UI settle before every
 * check. After each test, closeApp stops the BookServer and drops the database singleton so the
 * next test starts fresh. One test walks the bottom bar, then opens a book, a video and a
 * vocabulary entry's chapter. One imports a text file and expects the reader to refuse it. The
 * last scans public folders and checks that each EPUB is imported exactly once.
 */
package com.example.onebook

import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.ui.folio.GalleLioEpubActivity
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app starts on the shelf with the demo book, the bar reaches every section, a book and a video open. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test; its activity serves for view models,
     * shadows and cache paths.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeApp() = compose.activity.closeApp()

    /** The shelf shows these books and no import is still running. */
    private fun waitForImports(vararg titles: String) = compose.waitUntil(20_000) {
        // Settling before each check lets compositions and main-thread coroutines finish, so a
        // title that is about to appear is not missed.
        compose.waitForIdle()
        // The import placeholder must be gone and every title present; with no titles only the
        // first condition counts, since all() of nothing is true.
        compose.onAllNodesWithText("正在导入...").fetchSemanticsNodes().isEmpty() &&
            titles.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        // Substring match, so a title inside a longer text also counts.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsOnTheShelfAndReachesEverySectionABookAndAVideo() {
        // The shelf must show the seeded demo book before the database is written or the bar used.
        waitForText("A Small Demo Book")
        runBlocking {
            // The video goes straight into the shared database, which is the same instance the app
            // reads.
            AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
                .videoResourceDao().insertVideo(VideoResource(title = "Harbour Walk", duration = 3000, thumbUrl = "", streamUrl = null))
        }
        // Each bar item is found by its content description and must be selected after its click.
        // The loop ends on the books section, so the shelf is showing for the next step.
        for (title in listOf("频道订阅", "视频", "语料库", "我的", "书籍")) {
            compose.onNode(hasContentDescription(title)).performClick()
            compose.waitForIdle()
            compose.onNode(hasContentDescription(title)).assertIsSelected()
        }
        // a book opens in the GalleLio reader
        compose.onNodeWithText("A Small Demo Book").performClick()
        compose.waitForIdle()
        // A book opens as a separate activity rather than a route; Robolectric records the started
        // intent without launching it, and nextStartedActivity reads that intent.
        assertEquals(GalleLioEpubActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        // a video opens in the player route
        compose.onNode(hasContentDescription("视频")).performClick()
        waitForText("Harbour Walk")
        compose.onNodeWithText("Harbour Walk").performClick()
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            // Passes once the not-found text has gone and the video's title shows.
            compose.onAllNodesWithText("Loading or Video Not Found").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Harbour Walk").fetchSemanticsNodes().isNotEmpty()
        }
        // a vocabulary entry saved in GalleLio, with the chapter's path inside the EPUB, opens that chapter in the reader route
        val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        val chapter = runBlocking {
            val book = db.bookDao().getAllBooks().first().first { it.title == "A Small Demo Book" }
            // The demo book's second chapter, index 1. The vocabulary points at its path inside
            // the EPUB, while the reader must end on the chapter's stored filePath.
            db.chapterDao().getChaptersByBookId(book.id)[1].also {
                db.vocabularyDao().insertVocabulary(Vocabulary(word = "harbourmaster", partOfSpeech = null, definitionCn = "港务长", definitionEn = null,
                    contextSentence = null, difficulty = null, category = null, sourceBookId = book.id, sourceChapterPath = "OEBPS/chapter2.xhtml"))
            }
        }
        compose.onNode(hasContentDescription("语料库")).performClick()
        waitForText("harbourmaster")
        // From here the test steps the clock itself through advanceUntil.
        compose.mainClock.autoAdvance = false // the reader's loading spinner never idles
        compose.onNodeWithText("harbourmaster").performClick()
        compose.advanceUntil("the chapter") { compose.activity.webView()?.let { shadowOf(it).lastLoadedUrl } == "http://localhost:8080/local${chapter.filePath}" }
    }

    @Test
    fun aBookThatIsNoEpubIsTurnedAwayWithAToast() {
        waitForText("A Small Demo Book")
        // A plain-text file in the cache; the shelf is expected to title it by its name without
        // the extension.
        val notes = File(compose.activity.cacheDir, "reading-notes.txt").apply { writeText("Notes on the harbour.") }
        // Calls importBook with the file's Uri and MIME type directly, so no file picker is
        // needed.
        ViewModelProvider(compose.activity)[BookshelfViewModel::class.java].importBook(Uri.fromFile(notes), "text/plain")
        waitForImports("reading-notes")
        compose.onNodeWithText("reading-notes").performClick()
        compose.waitForIdle()
        // Builds the reader from the intent that the shelf started and runs it through create,
        // start and resume, where it rejects the file.
        val reader = Robolectric.buildActivity(GalleLioEpubActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup()
        assertEquals("EPUB 文件不存在", ShadowToast.getTextOfLatestToast())
        // The reader also finishes itself rather than staying open on an empty book.
        assertTrue(reader.get().isFinishing)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun scanImportsEachEpubOfTheScannedFoldersOnce() {
        waitForText("A Small Demo Book")
        // several files start importing at once, each with its own placeholder and folder
        val found = (1..4).map { "Found Book $it" }
        // Even indexes go to Downloads and odd ones to Documents: found0 and found2 in one folder,
        // found1 and found3 in the other.
        found.forEachIndexed { i, title ->
            val dir = if (i % 2 == 0) Environment.DIRECTORY_DOWNLOADS else Environment.DIRECTORY_DOCUMENTS
            epub(File(Environment.getExternalStoragePublicDirectory(dir), "found$i.epub"), title, "Found $i.")
        }
        compose.onNodeWithContentDescription("扫描").performClick()
        waitForImports(*found.toTypedArray())

        // a file imported before is skipped
        epub(File(compose.activity.getExternalFilesDir(null), "later.epub"), "Later Book", "Later.")
        compose.onNodeWithContentDescription("扫描").performClick()
        waitForImports("Later Book")
        val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        val titles = runBlocking { db.bookDao().getAllBooks().first() }.map { it.title }
        // Sorting gives the demo book, the four found books and then Later Book, since A, F and L
        // sort in that order. A second import of any file would lengthen the list and fail the
        // test.
        assertEquals(listOf("A Small Demo Book") + found + "Later Book", titles.sorted())
    }
}
