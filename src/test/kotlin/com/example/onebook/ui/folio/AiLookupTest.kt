/*
 * Launches `AiLookupActivity` the way GalleLio's text selection does, with extras naming the
 * selected text. Its Compose sheets are run against the AiStandIn server. `lookup()` saves the AI
 * settings and first opens `AiConfigActivity`, so that a Hilt-provided `ReaderViewModel` reads
 * those settings. Only then does it launch the lookup activity and finish its text-to-speech init.
 * The tests cover a word's definition, speech and save toggle; a sentence's analysis, saving it as
 * an intensive reading, and adding, editing and deleting a note; a rejected key; and a missing key
 * that links to the AI settings. Saves and unsaves are also counted through GalleLio's
 * saved-vocabulary listener.
 */
package com.example.onebook.ui.folio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.AiStandIn
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.ui.ai.AiConfigActivity
import com.example.onebook.ui.viewmodel.ReaderViewModel
import com.example.onebook.utils.BookServer
import com.gallelio.GalleLio
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AiLookupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The rule starts no activity. Activities come from ActivityScenario, and the rule only finds
     * nodes and waits.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned in `lookup()`. Every test calls it, and `tearDown` relies on that, because an unset
     * lateinit would throw there.
     */
    private lateinit var scenario: ActivityScenario<AiLookupActivity>
    /**
     * Holds the last `ReaderViewModel` obtained, which `tearDown` reads its `bookServer` from.
     */
    private lateinit var viewModel: ReaderViewModel

    private val db = DatabaseModule.provideAppDatabase(context)
    /** What GalleLio's saved-vocabulary callback received. */
    private val savedCallbacks = mutableListOf<String>()

    @After
    fun tearDown() {
        // Closing the scenario first ends the activity before the server, preferences and database
        // are reset.
        scenario.close()
        // every ReaderViewModel starts the app's BookServer, which the app never stops
        (ReaderViewModel::class.java.getDeclaredField("bookServer").apply { isAccessible = true }.get(viewModel) as BookServer).stop()
        // Clears the saved key, URL and models so the next test's `lookup` starts from only what
        // it writes.
        runBlocking { getDataStore(context).edit { it.clear() } }
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * Opens AiLookupActivity with [extras], as GalleLio's selection does, with the AI on the
     * stand-in; its sheets' ReaderViewModel comes from the app's Hilt component.
     */
    private fun lookup(apiKey: String, vararg extras: Pair<String, Any?>): ReaderViewModel {
        val url = AiStandIn.baseUrl
        // Settings are written before any activity opens. The view models created afterwards then
        // read this key and URL.
        runBlocking { SettingsRepository(context).updateSettings(ReaderSettings(aiApiKey = apiKey, aiBaseUrl = url, aiSelectedModels = listOf("stand-in"))) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // Each callback value is appended. The tests count entries rather than inspect them.
        GalleLio.get().setOnGetSavedVocabulariesListener { savedCallbacks += it }
        // the app's AI service takes the saved settings once a reader view model has read them, as
        // after the AI settings page
        ActivityScenario.launch(AiConfigActivity::class.java).use { settingsPage ->
            settingsPage.onActivity { viewModel = ViewModelProvider(it)[ReaderViewModel::class.java] }
            // Waits until the view model's settings carry this test's base URL, which shows the
            // saved settings have reached it. `use` then closes the settings page.
            await { viewModel.readerSettings.value.takeIf { it.aiBaseUrl == url } }
        }
        // `bundleOf` turns the pairs into intent extras; this file uses the keys "word",
        // "sentence", "mode", "bookId" and "chapterPath".
        scenario = ActivityScenario.launch(Intent(context, AiLookupActivity::class.java).putExtras(bundleOf(*extras)))
        // The view model is fetched again from the lookup activity. Tests use this returned
        // instance, not the settings page's one.
        scenario.onActivity { viewModel = ViewModelProvider(it)[ReaderViewModel::class.java] }
        // The most recent text-to-speech instance is the lookup activity's. Its init is completed
        // with SUCCESS so that "Play" can speak.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return viewModel
    }

    /**
     * `get` returns null for "not yet", and `T : Any` keeps a found value non-null. `runBlocking`
     * lets it call suspend DAO methods. `waitUntil` throws after 20 000 ms, so the `!!` is reached
     * only once a value has been found.
     */
    private fun <T : Any> await(get: suspend () -> T?): T {
        var value: T? = null
        compose.waitUntil(20_000) { compose.waitForIdle(); value = runBlocking { get() }; value != null }
        return value!!
    }

    @Test
    fun wordShowsTheStandInDefinition_speaks_savesAndUnsaves() {
        lookup("key", "word" to "harbour", "sentence" to "The ship reached the harbour.", "mode" to "word")
        // Waits for the definition line from the AiStandIn reply: the part of speech, then "[zh] "
        // and the word.
        await { compose.onAllNodesWithText("n. [zh] harbour").fetchSemanticsNodes().firstOrNull() }
        compose.onNodeWithText("英 /harbour/  美 /harbour/").assertExists()

        compose.onNodeWithContentDescription("Play").performClick()
        assertEquals("harbour", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        compose.onNodeWithContentDescription("Save Word").performClick()
        val saved = await { db.vocabularyDao().getVocabularyByWord("harbour") }
        // The definition comes from the AI reply and the context sentence from the "sentence"
        // extra.
        assertEquals("[zh] harbour" to "The ship reached the harbour.", saved.definitionCn to saved.contextSentence)
        // The first click saves, and the listener fires once.
        await { savedCallbacks.takeIf { it.size == 1 } }

        // The same button unsaves; a second callback follows and the row is gone.
        compose.onNodeWithContentDescription("Save Word").performClick()
        await { savedCallbacks.takeIf { it.size == 2 } }
        assertEquals(null, runBlocking { db.vocabularyDao().getVocabularyByWord("harbour") })
    }

    @Test
    fun sentenceShowsTheAnalysis_savesTheReadingAndAddsEditsDeletesANote() {
        // A real book row gives the reading a `sourceBookId` that exists.
        val bookId = runBlocking { db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = "/t.epub")) }
        val sentence = "She quickly finished the difficult homework."
        // There is no "mode" extra, so the sheet treats the text as a sentence. "sentence" holds
        // the wider passage.
        val viewModel = lookup("key", "word" to sentence, "sentence" to "After dinner. $sentence", "bookId" to bookId, "chapterPath" to "ch1.xhtml")
        // The result is non-null once analysis finishes. Its first phrase is then expected on
        // screen.
        val analysis = await { viewModel.analyzingSentenceResult.value }
        compose.onNodeWithText("[zh] $sentence").assertExists()
        compose.onNodeWithText(analysis.phrases.first().phrase).assertExists()
        compose.onNodeWithText("• $sentence").assertExists()

        // Saving as an intensive reading switches this button's description to "取消收藏", which is
        // checked below.
        compose.onNodeWithContentDescription("收藏精读").performClick()
        val reading = await { db.intensiveReadingDao().getReadingsByText(sentence).firstOrNull() }
        // The source book and chapter come from the "bookId" and "chapterPath" extras.
        assertEquals(bookId to "ch1.xhtml", reading.sourceBookId to reading.sourceChapterPath)
        await { savedCallbacks.takeIf { it.size == 1 } }

        // Re-reads the reading row on every call and parses its `notesJson` as an array, so each
        // wait sees the latest saved notes.
        fun notes() = runBlocking { JSONArray(db.intensiveReadingDao().getReadingById(reading.id)!!.notesJson) }
        compose.onNodeWithContentDescription("取消收藏").assertExists()
        // Scrolls the sheet's scrollable container until the note input exists, before typing into
        // it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("first note")
        compose.onNodeWithText("保存").performClick()
        await { notes().takeIf { it.length() == 1 } }
        compose.onNodeWithText("first note").assertExists()

        compose.onNodeWithContentDescription("Edit").performClick()
        // Matching the text as well picks the field holding the note being edited.
        compose.onNode(hasSetTextAction() and hasText("first note")).performTextReplacement("edited note")
        compose.onNodeWithContentDescription("保存").performClick()
        // Index 0 is the only note, now holding the replaced content.
        await { notes().takeIf { it.getJSONObject(0).getString("content") == "edited note" } }

        compose.onNodeWithContentDescription("Delete").performClick()
        // Deleting it leaves an empty notes array, not a missing one.
        await { notes().takeIf { it.length() == 0 } }
    }

    @Test
    fun aRejectedKeyShowsTheError() {
        // The key "wrong" is saved, so the AI request is rejected.
        lookup("wrong", "word" to "harbour", "mode" to "word")
        await { compose.onAllNodesWithContentDescription("Error").fetchSemanticsNodes().firstOrNull() }
    }

    @Test
    fun withoutAKeyTheSentenceSheetOpensTheAiSettings() {
        // With an empty key and no "mode", the sentence sheet opens.
        lookup("", "word" to "Hello there.")
        // no analysis can start, so the sheet is not left loading
        compose.onNodeWithContentDescription("重新分析").assertIsEnabled()
        compose.onNodeWithText("去配置 AI").performClick()
        // The click started an activity through the application context. Robolectric recorded that
        // intent rather than launching it.
        val next = shadowOf(context as Application).nextStartedActivity
        assertEquals(AiConfigActivity::class.java.name, next.component?.className)
        // which shows the AI settings with the app's view model
        ActivityScenario.launch<AiConfigActivity>(next).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("保存并验证").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
