package com.example.onebook

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.data.local.entities.Vocabulary
import kotlinx.coroutines.flow.first
import android.os.Looper
import com.example.onebook.ui.folio.GalleLioEpubActivity
import kotlinx.coroutines.runBlocking
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app starts on the shelf with the demo book, the bar reaches every section, a book and a video open. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeApp() = compose.activity.closeApp()

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsOnTheShelfAndReachesEverySectionABookAndAVideo() {
        waitForText("A Small Demo Book")
        runBlocking {
            AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
                .videoResourceDao().insertVideo(VideoResource(title = "Harbour Walk", duration = 3000, thumbUrl = "", streamUrl = null))
        }
        for (title in listOf("频道订阅", "视频", "语料库", "我的", "书籍")) {
            compose.onNode(hasContentDescription(title)).performClick()
            compose.waitForIdle()
            compose.onNode(hasContentDescription(title)).assertIsSelected()
        }
        // a book opens in the GalleLio reader
        compose.onNodeWithText("A Small Demo Book").performClick()
        compose.waitForIdle()
        assertEquals(GalleLioEpubActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        // a video opens in the player route
        compose.onNode(hasContentDescription("视频")).performClick()
        waitForText("Harbour Walk")
        compose.onNodeWithText("Harbour Walk").performClick()
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            compose.onAllNodesWithText("Loading or Video Not Found").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Harbour Walk").fetchSemanticsNodes().isNotEmpty()
        }
        // a vocabulary entry opens its book's chapter in the reader route
        val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
        runBlocking {
            val book = db.bookDao().getAllBooks().first().first { it.title == "A Small Demo Book" }
            val chapter = db.chapterDao().getChaptersByBookId(book.id).first()
            db.vocabularyDao().insertVocabulary(Vocabulary(word = "harbourmaster", partOfSpeech = null, definitionCn = "港务长",
                definitionEn = null, contextSentence = null, difficulty = null, category = null, sourceBookId = book.id, sourceChapterPath = chapter.filePath))
        }
        compose.onNode(hasContentDescription("语料库")).performClick()
        waitForText("harbourmaster")
        compose.mainClock.autoAdvance = false // the reader's loading spinner never idles
        compose.onNodeWithText("harbourmaster").performClick()
        repeat(400) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (compose.onAllNodes(hasContentDescription("TOC")).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(10)
        }
        fail("the reader route did not open")
    }

    @Test
    fun aBookThatIsNoEpubIsTurnedAwayWithAToast() {
        waitForText("A Small Demo Book")
        val notes = File(compose.activity.cacheDir, "reading-notes.txt").apply { writeText("Notes on the harbour.") }
        ViewModelProvider(compose.activity)[BookshelfViewModel::class.java].importBook(Uri.fromFile(notes), "text/plain")
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            compose.onAllNodesWithText("正在导入...").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("reading-notes").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("reading-notes").performClick()
        compose.waitForIdle()
        val reader = Robolectric.buildActivity(GalleLioEpubActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup()
        assertEquals("EPUB 文件不存在", ShadowToast.getTextOfLatestToast())
        assertTrue(reader.get().isFinishing)
    }
}
