package com.example.onebook.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.di.NetworkModule
import com.example.onebook.utils.BookServer
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.SmilParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = DatabaseModule.provideAppDatabase(context)
    private val bookServer = BookServer()

    private val stores = mutableListOf<ViewModelStore>()

    @After
    fun tearDown() {
        stores.forEach { it.clear() }
        bookServer.stop()
        // the settings store outlives the test in this process
        runBlocking { getDataStore(context).edit { it.clear() } }
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /** Built as ReaderViewModel_Factory builds it, in a store that the test clears. */
    private fun newViewModel(): ReaderViewModel {
        val viewModel = ReaderViewModel_Factory.newInstance(
            NLPManager(context), db.bookDao(), db.chapterDao(), db.vocabularyDao(), db.intensiveReadingDao(),
            db.readingProgressDao(), db.wordLevelDao(), db.phraseDao(), SettingsRepository(context),
            StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao()), SmilParser(), bookServer,
            SiliconFlowService(NetworkModule.provideOkHttpClient()), context
        )
        val store = ViewModelStore().also { stores += it }
        ViewModelProvider(object : ViewModelStoreOwner { override val viewModelStore = store }, viewModelFactory { initializer { viewModel } })[ReaderViewModel::class.java]
        return viewModel
    }

    /** Runs the main looper until value() gives non-null. */
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun bookWithChapters(vararg texts: String): Long = runBlocking {
        val bookId = db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = "/t.epub"))
        db.chapterDao().insertChapters(texts.mapIndexed { i, text ->
            val file = File(context.filesDir, "book$bookId/ch$i.xhtml").apply { parentFile?.mkdirs() }
            file.writeText("<html><body><p id=\"s$i\">$text</p></body></html>")
            Chapter(bookId = bookId, title = "Chapter $i", filePath = file.absolutePath, chapterOrder = i)
        })
        bookId
    }

    @Test
    fun progressIsSavedAsBookPercentAndTheLatestIsRestored() {
        val bookId = bookWithChapters("One.", "Two.", "Three.")
        val chapters = runBlocking { db.chapterDao().getChaptersByBookId(bookId) }
        val vm = newViewModel()
        vm.loadBook(bookId)
        await { vm.currentChapterPath.value }
        vm.loadNextChapter()
        // the page's progress script result, as evaluateJavascript hands it over
        val result = { percent: Double -> JSONObject.quote("""{"percent":$percent,"locator":{"xpath":"//*[@id=\"s1\"]"}}""") }
        vm.saveScrollProgress(result(0.5))
        await { runBlocking { db.bookDao().getBookById(bookId) }?.readingProgress?.takeIf { it == 0.5f } }
        vm.saveScrollProgress(result(0.25))
        await { runBlocking { db.readingProgressDao().getProgressByBookId(bookId) }?.takeIf { it.scrollPercentage == 0.25f } }

        val reopened = newViewModel()
        reopened.loadBook(bookId)
        val restored = await { reopened.restoreProgressEvent.replayCache.firstOrNull() }
        assertEquals(chapters[1].filePath, restored.chapterPath)
        assertEquals(0.25f, restored.scrollPercentage)
        assertEquals(1, reopened.currentChapterIndex.value)
        reopened.loadNextChapter()
        reopened.loadNextChapter()
        assertEquals(chapters[2].filePath, reopened.currentChapterPath.value)
    }

    @Test
    fun chapterWordsGetLevelsFromWordLevelsLessSavedOnesAndSavedPhrasesJoinTheVocabulary() {
        val bookId = bookWithChapters("The harbour was quiet. I read a book by the lantern.")
        val path = runBlocking { db.chapterDao().getChaptersByBookId(bookId) }.single().filePath
        runBlocking {
            db.vocabularyDao().insertVocabulary(Vocabulary(word = "read", partOfSpeech = null, definitionCn = null,
                definitionEn = null, contextSentence = null, difficulty = null, category = null, sourceBookId = bookId,
                sourceChapterPath = path))
            db.phraseDao().insertPhrase(Phrase(phrase = "by the lantern", partOfSpeech = null, definitionCn = null,
                definitionEn = null, contextSentence = null, difficulty = "B1", category = null, sourceBookId = bookId,
                sourceChapterPath = path))
        }
        val vm = newViewModel()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.chapterVocabularies.collect {} }
        vm.loadBook(bookId)

        val levels = await { vm.wordAnalysisState.value.takeIf { it.isNotEmpty() } }
        assertEquals(setOf("harbour", "quiet", "book", "by the lantern"), levels.keys)
        assertEquals("B2", levels["harbour"]?.cefrLevel)
        assertEquals(2, vm.immersiveSentences.value.size)
        val vocabulary = await { vm.chapterVocabularies.value.takeIf { it.size == 2 } }
        assertEquals(listOf("read" to false, "by the lantern" to true), vocabulary.map { it.word to it.isPhrase })
    }

    @Test
    fun modelListSettingIsWrittenThroughTheRepositoryCommaSeparated() {
        val vm = newViewModel()
        vm.updateSetting("ai_selected_models", listOf("m1", "m2").joinToString(","))
        val settings = await {
            runBlocking { SettingsRepository(context).readerSettings.first() }.takeIf { it.aiSelectedModels.size == 2 }
        }
        assertEquals(listOf("m1", "m2"), settings.aiSelectedModels)
        assertTrue(settings.aiCustomModels.isEmpty())
    }
}
