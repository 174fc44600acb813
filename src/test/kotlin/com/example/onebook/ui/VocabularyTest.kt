/*
 * Launches `MainActivity`, waits for the demo book that the app imports on start to reach three
 * chapters, and then seeds a word, a video-sourced phrase, its intensive reading and a subtitle
 * translation directly into the database. It then opens the "vocabulary" route. It checks the
 * word's card and text-to-speech, and that tapping the word opens the reader route at the word's
 * chapter with its sentence highlighted. It checks that the phrase opens the video player at its
 * start time. Finally it checks that deleting the phrase also removes its intensive reading and
 * clears the subtitle translation, while the word stays. The main clock is advanced by hand around
 * the reader because its spinner never idles.
 */
package com.example.onebook.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.MainActivity
import com.example.onebook.advanceUntil
import com.example.onebook.closeApp
import com.example.onebook.webView
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.di.DatabaseModule
import com.example.onebook.showAppNavHost
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The app's vocabulary route; its entries open their sources in the app's reader and video player routes. */
@RunWith(RobolectricTestRunner::class)
class VocabularyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val db = DatabaseModule.provideAppDatabase(context)

    @After
    fun closeApp() = compose.activity.closeApp()

    private fun webView() = compose.activity.webView()

    @Test
    fun savedWordsAndPhrasesAreListed_spokenDeletedAndOpenTheirSource() {
        // the demo book, which the app's start imports
        lateinit var chapters: List<Chapter>
        // The import runs after launch, so each poll reloads the first book's chapters. Until a
        // book exists, `orEmpty` yields an empty list and the wait continues.
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            chapters = runBlocking { db.bookDao().getAllBooks().first().firstOrNull()?.let { db.chapterDao().getChaptersByBookId(it.id) }.orEmpty() }
            chapters.size == 3
        }
        // All three chapters share one `bookId`; index 0 is just a convenient source for it.
        val bookId = chapters[0].bookId
        // The same sentence is checked on the card, in the route arguments and in the highlight
        // script.
        val sentence = "Anna took her umbrella and her favourite blue coat."
        runBlocking {
            // GalleLio saves the chapter's path inside the EPUB
            db.vocabularyDao().insertVocabulary(Vocabulary(
                word = "umbrella", partOfSpeech = "n.", definitionCn = "雨伞", definitionEn = "a rain shade", contextSentence = sentence,
                difficulty = "A2", category = null, sourceBookId = bookId, sourceChapterPath = "OEBPS/chapter2.xhtml"
            ))
            // The phrase has no book source, only `sourceVideoId` 5 and `sourceStartTime` 12 000.
            // That is why its card shows a video source and opens the video player route.
            db.phraseDao().insertPhrase(Phrase(
                phrase = "look up", partOfSpeech = null, definitionCn = "查阅", definitionEn = null, contextSentence = "Look it up.",
                difficulty = null, category = null, sourceBookId = null, sourceChapterPath = null, sourceVideoId = 5, sourceStartTime = 12_000
            ))
            // This intensive reading matches the phrase's text and its video position (5, 12 000),
            // so deleting the phrase has a row here to remove.
            db.intensiveReadingDao().insertReading(IntensiveReading(
                originalText = "look up", context = "Look it up.", translation = "查阅", analysisJson = "{}",
                sourceBookId = null, sourceChapterPath = null, videoId = 5, startTime = 12_000
            ))
            // The subtitle line at the same (5, 12 000) key starts with a translation that the
            // deletion is expected to set to null.
            db.subtitleMetadataDao().insertOrUpdate(SubtitleMetadata(videoId = 5, startTime = 12_000, translation = "查一下"))
        }
        // Makes Robolectric's text-to-speech report US English as available, so the screen's
        // speech setup can use it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val nav = compose.showAppNavHost()
        compose.runOnIdle { nav.navigate("vocabulary") }
        listOf("umbrella", "雨伞", "a rain shade", sentence, "来源：《A Small Demo Book》").forEach { compose.onNodeWithText(it).assertExists() }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test completes text-to-speech initialisation by calling its listener with SUCCESS
        // before the speak button is used.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithContentDescription("朗读").performClick()
        assertEquals("umbrella", tts.lastSpokenText)
        // the reader route opens the chapter the relative path names, with the sentence highlighted
        compose.mainClock.autoAdvance = false // the reader's loading spinner never idles
        compose.onNodeWithText("umbrella").performClick()
        val url = "http://localhost:8080/local${chapters[1].filePath}"
        compose.advanceUntil("the reader") { webView()?.let { shadowOf(it).lastLoadedUrl } == url }
        // The arguments carry the word's own book, its relative chapter path and its sentence,
        // with `preventUpdateProgress` set to true for this entry.
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals(listOf(bookId, "OEBPS/chapter2.xhtml", sentence, true),
            listOf(args.getLong("bookId"), args.getString("chapterPath"), args.getString("targetSentence"), args.getBoolean("preventUpdateProgress")))
        val page = shadowOf(webView())
        // There is no real page load, so finishing it is signalled by hand; this triggers the
        // style injection.
        page.webViewClient.onPageFinished(webView(), url)
        compose.advanceUntil("the injection") { page.lastEvaluatedJavascript.orEmpty().contains("onebook-style-override") }
        // The injection's callback is answered with "null" by hand. The next wait looks for the
        // highlight script, which is only evaluated after this callback.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        compose.advanceUntil("the highlight") { page.lastEvaluatedJavascript.orEmpty().let { it.contains("target-highlight") && it.contains(sentence) } }
        // Leaves the reader before automatic clock advancing is restored, so later idling does not
        // wait on its spinner.
        compose.runOnUiThread { nav.popBackStack() }
        compose.mainClock.autoAdvance = true

        // The phrases tab's label carries its count of 1.
        compose.onNodeWithText("词组 1").performClick()
        listOf("look up", "查阅", "来源：视频").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("look up").performClick()
        compose.waitForIdle()
        // The entry is read after idling so that the navigation triggered by the click has landed.
        val video = nav.currentBackStackEntry!!
        assertEquals(listOf("video_player/{videoId}?startTime={startTime}", 5L, 12_000L),
            listOf(video.destination.route, video.arguments!!.getLong("videoId"), video.arguments!!.getLong("startTime")))
        compose.runOnUiThread { nav.popBackStack() }

        // Deleting a phrase also drops its intensive reading and frees the subtitle line's translation
        compose.onNodeWithContentDescription("删除").performClick()
        // Deletion runs asynchronously, so the test polls until the intensive-reading count drops
        // to 0.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { db.intensiveReadingDao().getCount() == 0 } }
        compose.onNodeWithText("还没有收藏").assertExists()
        runBlocking {
            assertTrue(db.phraseDao().getAllPhrasesDirect().isEmpty())
            // The metadata row itself must still exist (the `!!` throws otherwise); only its
            // translation is cleared.
            assertNull(db.subtitleMetadataDao().getMetadata(5, 12_000)!!.translation)
            // Only the phrase was deleted; the saved word remains.
            assertEquals(listOf("umbrella"), db.vocabularyDao().getAllVocabulariesDirect().map { it.word })
        }
    }
}
