package com.example.onebook.ui.folio

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.di.NetworkModule
import com.example.onebook.ui.RegisterComponentActivity
import com.example.onebook.ui.viewmodel.ReaderViewModel
import com.example.onebook.ui.viewmodel.ReaderViewModel_Factory
import com.example.onebook.utils.BookServer
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.SmilParser
import com.gallelio.GalleLio
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AiLookupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val db = DatabaseModule.provideAppDatabase(context)
    private val bookServer = BookServer()
    private val viewModels = ViewModelStore()
    /** What GalleLio's saved-vocabulary callback received. */
    private val savedCallbacks = mutableListOf<String>()

    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var aiServer: Process

        @BeforeClass @JvmStatic
        fun startAiServer() {
            aiServer = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AiServer.java", "$port", "key")
                .inheritIO().start()
            val deadline = System.currentTimeMillis() + 60_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(aiServer.isAlive && System.currentTimeMillis() < deadline) { "AiServer did not start" }
                Thread.sleep(200)
            }
        }

        @AfterClass @JvmStatic
        fun stopAiServer() = aiServer.destroy()
    }

    @After
    fun tearDown() {
        viewModels.clear()
        bookServer.stop()
        runBlocking { getDataStore(context).edit { it.clear() } }
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * Shows [content] of an AiLookupActivity with the AI on the stand-in. Until the Hilt component
     * exists, the sheets' hiltViewModel() finds a ReaderViewModel built as ReaderViewModel_Factory
     * builds it in the store of the owner they are given.
     */
    private fun lookup(apiKey: String, content: @Composable AiLookupActivity.() -> Unit): ReaderViewModel {
        val url = "http://127.0.0.1:$port/v1/"
        runBlocking { SettingsRepository(context).updateSettings(ReaderSettings(aiApiKey = apiKey, aiBaseUrl = url, aiSelectedModels = listOf("stand-in"))) }
        val service = SiliconFlowService(NetworkModule.provideOkHttpClient()).apply { updateConfig(apiKey, url, listOf("stand-in")) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val viewModel = ReaderViewModel_Factory.newInstance(
            NLPManager(context), db.bookDao(), db.chapterDao(), db.vocabularyDao(), db.intensiveReadingDao(),
            db.readingProgressDao(), db.wordLevelDao(), db.phraseDao(), SettingsRepository(context),
            StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao()), SmilParser(), bookServer, service, context
        )
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        await { viewModel.readerSettings.value.takeIf { it.aiBaseUrl == url } }
        val owner = object : ViewModelStoreOwner { override val viewModelStore = viewModels }
        ViewModelProvider(owner, viewModelFactory { initializer { viewModel } })[ReaderViewModel::class.java]
        // Without a word the activity closes before it shows anything
        val activity = Robolectric.buildActivity(AiLookupActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        GalleLio.get().setOnGetSavedVocabulariesListener { savedCallbacks += it }
        compose.setContent { CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { activity.content() } }
        return viewModel
    }

    private fun <T : Any> await(get: suspend () -> T?): T {
        var value: T? = null
        compose.waitUntil(10_000) { compose.waitForIdle(); value = runBlocking { get() }; value != null }
        return value!!
    }

    @Test
    fun wordShowsTheStandInDefinition_speaks_savesAndUnsaves() {
        lookup("key") { WordLookupContent("harbour", "The ship reached the harbour.", onFinish = {}) }
        await { compose.onAllNodesWithText("n. [zh] harbour").fetchSemanticsNodes().firstOrNull() }
        compose.onNodeWithText("英 /harbour/  美 /harbour/").assertExists()

        compose.onNodeWithContentDescription("Play").performClick()
        assertEquals("harbour", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        compose.onNodeWithContentDescription("Save Word").performClick()
        val saved = await { db.vocabularyDao().getVocabularyByWord("harbour") }
        assertEquals("[zh] harbour" to "The ship reached the harbour.", saved.definitionCn to saved.contextSentence)
        await { savedCallbacks.takeIf { it.size == 1 } }

        compose.onNodeWithContentDescription("Save Word").performClick()
        await { savedCallbacks.takeIf { it.size == 2 } }
        assertEquals(null, runBlocking { db.vocabularyDao().getVocabularyByWord("harbour") })
    }

    @Test
    fun sentenceShowsTheAnalysis_savesTheReadingAndAddsEditsDeletesANote() {
        val bookId = runBlocking { db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = "/t.epub")) }
        val sentence = "She quickly finished the difficult homework."
        val viewModel = lookup("key") {
            IntensiveReadingContent(sentence, "After dinner. $sentence", bookId, "ch1.xhtml", openSavedOnly = false, onFinish = {})
        }
        val analysis = await { viewModel.analyzingSentenceResult.value }
        compose.onNodeWithText("[zh] $sentence").assertExists()
        compose.onNodeWithText(analysis.phrases.first().phrase).assertExists()
        compose.onNodeWithText("• $sentence").assertExists()

        compose.onNodeWithContentDescription("收藏精读").performClick()
        val reading = await { db.intensiveReadingDao().getReadingsByText(sentence).firstOrNull() }
        assertEquals(bookId to "ch1.xhtml", reading.sourceBookId to reading.sourceChapterPath)
        await { savedCallbacks.takeIf { it.size == 1 } }

        fun notes() = runBlocking { JSONArray(db.intensiveReadingDao().getReadingById(reading.id)!!.notesJson) }
        compose.onNodeWithContentDescription("取消收藏").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("first note")
        compose.onNodeWithText("保存").performClick()
        await { notes().takeIf { it.length() == 1 } }
        compose.onNodeWithText("first note").assertExists()

        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasText("first note")).performTextReplacement("edited note")
        compose.onNodeWithContentDescription("保存").performClick()
        await { notes().takeIf { it.getJSONObject(0).getString("content") == "edited note" } }

        compose.onNodeWithContentDescription("Delete").performClick()
        await { notes().takeIf { it.length() == 0 } }
    }

    @Test
    fun aRejectedKeyShowsTheError() {
        lookup("wrong") { WordLookupContent("harbour", "", onFinish = {}) }
        await { compose.onAllNodesWithContentDescription("Error").fetchSemanticsNodes().firstOrNull() }
    }

    @Test
    fun withoutAKeyTheSentenceSheetOpensTheAiSettings() {
        lookup("") { IntensiveReadingContent("Hello there.", "", -1L, null, openSavedOnly = false, onFinish = {}) }
        compose.onNodeWithText("去配置 AI").performClick()
        assertEquals("com.example.onebook.ui.ai.AiConfigActivity", shadowOf(compose.activity).nextStartedActivity.component?.className)
    }
}
