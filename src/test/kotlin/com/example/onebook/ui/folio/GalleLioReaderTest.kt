/*
 * Exercises the GalleLio EPUB reader. `GalleLioEpubActivity`, started from a bare shelf activity,
 * checks the book's path and starts `FolioActivity`, whose WebView loads the chapters. Each test
 * copies the "test.epub" asset into app files and inserts a three-chapter `Book` row. The reader
 * writes its progress and statistics on IO threads, so `await` alternates idling the main looper
 * with polling the database. The tests cover the saved position and reopening there, and which
 * reading sessions are recorded. They also cover the missing-file path, the word-level broadcast
 * with saved-word highlighting, and the sidebar persisting its config and restyling the page by
 * evaluated JavaScript.
 */
package com.example.onebook.ui.folio

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.di.DatabaseModule
import com.gallelio.R
import com.gallelio.model.locators.ReadLocator
import com.gallelio.ui.activity.FolioActivity
import com.gallelio.util.AppUtil
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleLioReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseModule.provideAppDatabase(context)
    /**
     * Copied when each test instance is created, so every test opens a real file under `filesDir`.
     */
    private val epub = File(context.filesDir, "demo.epub").apply {
        context.assets.open("test.epub").use { input -> outputStream().use { input.copyTo(it) } }
    }
    /** The bookshelf that starts the reader. */
    private val shelf = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    /**
     * `insertBook` returns the new row id, which is used as this file's `bookId` everywhere.
     */
    private val bookId = runBlocking {
        db.bookDao().insertBook(Book(title = "Demo", author = "A", coverPath = null, filePath = epub.path, totalChapters = 3))
    }

    @After
    fun closeDatabase() {
        // Closing and nulling the singleton leaves no open database behind for the next test.
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /** Runs the main looper until [get] gives a value that is [done]: the reader saves on IO threads. */
    private fun <T> await(get: suspend () -> T, done: (T) -> Boolean): T {
        // Makes up to 500 rounds with a 10 ms sleep each: about 5 s plus idling time before
        // failing.
        repeat(500) {
            // Runs main-thread work that IO jobs posted back, so results from the reader can land
            // before `get` is read.
            shadowOf(Looper.getMainLooper()).idle()
            val value = runBlocking { get() }
            if (done(value)) return value
            Thread.sleep(10)
        }
        // `fail` always throws; the following `throw` only gives the function an ending that
        // type-checks.
        fail("timed out")
        throw AssertionError()
    }

    private fun openReader(path: String = epub.path): ActivityController<FolioActivity> {
        // The shelf records the launcher intent. Building `GalleLioEpubActivity` from it records
        // the `FolioActivity` intent, which `await` polls for. `nextStartedActivity` removes each
        // intent as it is read.
        GalleLioEpubActivity.start(shelf, path, bookId)
        Robolectric.buildActivity(GalleLioEpubActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        val folio = await({ shadowOf(context).nextStartedActivity }) { it != null }
        return Robolectric.buildActivity(FolioActivity::class.java, folio).setup()
    }

    private fun FolioActivity.web() = shadowOf(findViewById<WebView>(R.id.folio_web_view))

    /** What the WebView does once the chapter has loaded. */
    private fun FolioActivity.finishLoading() =
        web().webViewClient.onPageFinished(findViewById(R.id.folio_web_view), web().lastLoadedUrl)

    /**
     * Null when no progress row exists yet; otherwise the stored `locatorJson` parsed back into a
     * `ReadLocator`.
     */
    private fun savedLocator() = runBlocking { db.readingProgressDao().getProgressByBookId(bookId) }
        ?.locatorJson?.let { ReadLocator.fromJson(it) }

    @Test
    fun readsPagesAndReopensAtTheSavedPosition() {
        val reader = openReader()
        val web = reader.get().web()
        // A book with no saved progress opens at its first chapter.
        assertTrue(web.lastLoadedUrl.endsWith("/OEBPS/chapter1.xhtml"))
        // the first report is saved at once
        await({ savedLocator() }) { it == ReadLocator(bookId.toString(), "OEBPS/chapter1.xhtml", 0.0) }

        // The next button loads chapter 2 in the same WebView.
        reader.get().findViewById<View>(R.id.btn_next)!!.performClick()
        assertTrue(web.lastLoadedUrl.endsWith("/OEBPS/chapter2.xhtml"))
        // the page script reports scrolling through the bridge
        val bridge = web.getJavascriptInterface("GalleLio")
        // Calls `onProgress(0.5)` by reflection, as the page's script would through the bridge.
        // `isAccessible` allows the call even if the method isn't public.
        bridge.javaClass.getMethod("onProgress", Double::class.java).apply { isAccessible = true }.invoke(bridge, 0.5)
        shadowOf(Looper.getMainLooper()).idle()
        // within 3 s of the last save nothing is saved; closing saves the latest position
        assertEquals("OEBPS/chapter1.xhtml", savedLocator()!!.href)
        // Finishing and then pausing, stopping and destroying drives the lifecycle that triggers
        // the closing save. The save lands on an IO thread, hence the await.
        reader.get().finish()
        reader.pause().stop().destroy()
        await({ savedLocator() }) { it == ReadLocator(bookId.toString(), "OEBPS/chapter2.xhtml", 0.5) }

        // the shelf may hand the path over as a file URI
        val reopened = openReader("file://${epub.path}").get()
        assertTrue(reopened.web().lastLoadedUrl.endsWith("/OEBPS/chapter2.xhtml"))
        reopened.finishLoading()
        // The script evaluated once the page finishes carries the saved 0.5 progress.
        assertTrue(reopened.web().lastEvaluatedJavascript.contains("*0.5"))
    }

    @Test
    fun sessionsOfThreeSecondsOrMoreAreRecordedAndAMissingFileCloses() {
        val reader = openReader()
        // A 2 s session is paused, then a 4 s one. The totals equal 4 000 ms rather than 6 000,
        // which shows the session under 3 s was not recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        reader.pause()
        reader.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        reader.pause()
        // The sum stays null until a row exists, so the await waits for the first write.
        assertEquals(4_000L, await({ db.bookReadingDayDao().sumDurationForBook(bookId) }) { it != null })
        assertEquals(4_000L, await({ db.dailyStatsDao().getTotalReadTime() }) { it != null })

        // For a missing file, the launcher shows "EPUB 文件不存在", finishes, and starts no
        // `FolioActivity`.
        GalleLioEpubActivity.start(shelf, "/no/such.epub", bookId)
        val launcher = Robolectric.buildActivity(GalleLioEpubActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        assertEquals("EPUB 文件不存在", ShadowToast.getTextOfLatestToast())
        assertTrue(launcher.get().isFinishing)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun wordLevelsKeepTheReadersCasingAndSavedWordsAreHighlighted() {
        // The word is saved before the reader opens, so the highlight script can include it.
        runBlocking {
            db.vocabularyDao().insertVocabulary(
                Vocabulary(word = "quiet", partOfSpeech = "adj.", definitionCn = "安静的", definitionEn = null, contextSentence = null,
                    difficulty = "A2", category = null, sourceBookId = bookId, sourceChapterPath = null)
            )
        }
        var levels: String? = null
        // Captures the `wordMapJson` extra of the local broadcast `FolioActivity` sends with
        // `ACTION_WORD_LEVELS_READY`.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                levels = intent.getStringExtra("wordMapJson")
            }
        }, IntentFilter(FolioActivity.ACTION_WORD_LEVELS_READY))
        val reader = openReader().get()
        // Word levels and highlighting follow the page-finished callback, so it is fired by hand.
        reader.finishLoading()

        val map = JSONObject(await({ levels }) { it != null })
        // Keys keep the text's casing: "Library" and "library" are separate entries. "Anna" gets
        // none.
        assertEquals("A2", map.getJSONObject("Library").getString("level"))
        assertEquals("图书馆", map.getJSONObject("library").getString("def"))
        assertFalse(map.has("Anna"))
        // The evaluated script carries the saved word with its Chinese definition as JSON.
        await({ reader.web().lastEvaluatedJavascript }) { it.contains("\"quiet\":{\"def\":\"安静的\"") }
    }

    @Test
    fun sidebarSavesTheConfigAndTheReaderRestyles() {
        val reader = openReader()
        // The config button opens the sidebar dialog. Idling commits its fragment, and `single()`
        // requires exactly one fragment.
        reader.get().findViewById<View>(R.id.btn_config)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sidebar = reader.get().supportFragmentManager.fragments.single().requireView()

        // Setting the progress to 4 saves `fontSize` 4 and makes the page use `font-size:22px`.
        sidebar.findViewById<SeekBar>(R.id.seekbar_font_size)!!.progress = 4
        assertEquals(4, AppUtil.getSavedConfig(context)!!.fontSize)
        assertTrue(reader.get().web().lastEvaluatedJavascript.contains("font-size:22px"))
        // The B1 level is both saved and shown as selected.
        sidebar.findViewById<View>(R.id.btn_cefr_b1)!!.performClick()
        assertEquals("B1", AppUtil.getSavedConfig(context)!!.cefrLevel)
        assertTrue(sidebar.findViewById<View>(R.id.btn_cefr_b1)!!.isSelected)

        // night mode, with the sidebar closed before its fade ends
        sidebar.findViewById<View>(R.id.btn_night_mode)!!.performClick()
        (reader.get().supportFragmentManager.fragments.single() as DialogFragment).dismiss()
        // Idling 1 s lets the sidebar's pending fade finish after the dismissal. The retained
        // sidebar view still shows the night colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The sidebar background is checked as the `ColorDrawable` of `R.color.night`.
        assertEquals(ContextCompat.getColor(context, R.color.night), (sidebar.findViewById<View>(R.id.sidebar_content)!!.background as ColorDrawable).color)
        assertTrue(reader.get().web().lastEvaluatedJavascript.contains("background:#131313"))
    }
}
