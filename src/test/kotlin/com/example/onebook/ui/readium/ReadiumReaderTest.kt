/*
 * Opens the `readium_reader` route through `MainActivity`'s nav host. The first test saves AI
 * settings and a non-EPUB book with three chapter rows, pages to chapter 2, and fires the
 * page-finished callback. It checks that the injected scripts know a key exists without holding
 * it. It then sends an AI lookup through the WebView client's request interception and checks that
 * the app answers with the AiStandIn reply. The second test checks that an EPUB book is turned
 * back with a toast. `closeApp` runs after each test and clears the saved settings.
 */
package com.example.onebook.ui.readium

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.AiStandIn
import com.example.onebook.MainActivity
import com.example.onebook.closeApp
import com.example.onebook.webView
import com.example.onebook.webRequest
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.showAppNavHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's `readium_reader/{bookId}` route, which nothing in the app links to: the test opens it. */
@RunWith(RobolectricTestRunner::class)
class ReadiumReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val db = DatabaseModule.provideAppDatabase(context)

    @After
    fun closeApp() {
        compose.activity.closeApp()
        // Clears the AI key and URL the first test saved, so they don't leak into the next test.
        runBlocking { getDataStore(context).edit { it.clear() } }
    }

    /**
     * Navigates only after idling, once the nav host shown by `showAppNavHost` is ready.
     */
    private fun openRoute(bookId: Long): NavHostController =
        compose.showAppNavHost().also { nav -> compose.runOnIdle { nav.navigate("readium_reader/$bookId") } }

    /**
     * Each poll idles first and waits up to 30 000 ms; a timeout throws.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }


    @Test
    fun routeShowsTheBookChaptersAndInjectsTheReaderScriptsForIframes_thePagesAiLookupGoesThroughTheAppWithoutTheKey() {
        runBlocking { SettingsRepository(context).updateSettings(ReaderSettings(aiApiKey = AiStandIn.key, aiBaseUrl = AiStandIn.baseUrl, aiSelectedModels = listOf("stand-in"))) }
        val (bookId, paths) = runBlocking {
            val id = db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = "/books/t.txt"))
            db.chapterDao().insertChapters(List(3) { Chapter(bookId = id, title = "Chapter $it", filePath = "/books/$id/ch$it.xhtml", chapterOrder = it) })
            // The URLs below are built from the chapters' `contentPath` as stored, read back in
            // chapter order.
            id to db.chapterDao().getChaptersByBookId(id).map { it.contentPath }
        }
        openRoute(bookId)
        // The chapter counter shows chapter 1 of 3 once the route has loaded the book.
        waitFor { compose.onAllNodesWithText("第 1 / 3 章").fetchSemanticsNodes().isNotEmpty() }
        val webView = compose.activity.webView()!!
        // the chapter's URL is loaded by an effect after the title shows
        waitFor { shadowOf(webView).lastLoadedUrl == "http://localhost:8080/local${paths[0]}" }

        // "下一章" loads `paths[1]` and moves the counter to 2 / 3.
        compose.onNodeWithText("下一章").performClick()
        waitFor { shadowOf(webView).lastLoadedUrl == "http://localhost:8080/local${paths[1]}" }
        compose.onNodeWithText("第 2 / 3 章").assertExists()

        // A finished page gets the reader scripts in Readium mode: the lookup goes base64-wrapped into iframes
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // The last script evaluated in the WebView, or an empty string when there is none.
        fun page() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
        // Both markers must be in the same latest script: the base64 helper used for iframes, and
        // a key flag set to true.
        waitFor { page().contains("__onebookB64ToUtf8") && page().contains("hasKey: true") }

        // the page holds no API key: its lookup asks the app, which sends it to the AI with the key
        assertFalse(page().contains("'${AiStandIn.key}'"))
        // A chat request body with one model and one user message, as the page's lookup would
        // build it.
        val body = JSONObject().put("model", "stand-in")
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Word: \"harbour\""))).toString()
        // The body is URL-encoded into a query parameter. `mainFrame = false` marks it as a
        // subresource request rather than a page load.
        val lookup = webRequest("http://localhost:8080/onebook-ai-lookup?body=" + Uri.encode(body), mainFrame = false)
        // The app's client must answer this URL itself (the `!!` fails otherwise) and forward it
        // with the saved key.
        val reply = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, lookup)!!
        assertEquals(200, reply.statusCode)
        // The reply body holds AiStandIn's "[zh] harbour" answer.
        assertTrue(reply.data.reader().readText().contains("[zh] harbour"))
    }

    @Test
    fun anEpubBookTurnsBackWithTheReadiumReaderDisabled() {
        // The file exists and has an .epub path.
        val epub = File(context.filesDir, "b.epub").apply { writeText("epub") }
        val bookId = runBlocking { db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = epub.path)) }
        val nav = openRoute(bookId)
        // the route leaves (its effect may pop again while the exit runs, so the shelf can go too)
        waitFor { nav.currentDestination?.route?.startsWith("readium_reader") != true }
        // The toast names GalleLio as the reader to use.
        assertEquals("Readium Reader is disabled. Please use GalleLio.", ShadowToast.getTextOfLatestToast())
    }
}
