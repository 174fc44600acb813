package com.example.onebook.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.di.DatabaseModule
import com.example.onebook.ui.navigation.VocabularyContent
import com.example.onebook.ui.viewmodel.BookshelfViewModel_Factory
import com.example.onebook.ui.viewmodel.VocabularyViewModel_Factory
import com.example.onebook.utils.EpubParser
import java.util.Locale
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

@RunWith(RobolectricTestRunner::class)
class VocabularyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val db = DatabaseModule.provideAppDatabase(context)

    @After
    fun closeDatabase() {
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    @Test
    fun savedWordsAndPhrasesAreListed_spokenDeletedAndOpenTheirSource() {
        val bookId = runBlocking {
            val id = db.bookDao().insertBook(Book(title = "Harbour Tales", author = "A", coverPath = null, filePath = ""))
            db.vocabularyDao().insertVocabulary(Vocabulary(
                word = "harbour", partOfSpeech = "n.", definitionCn = "港口", definitionEn = "a port", contextSentence = "The harbour was quiet.",
                difficulty = "B2", category = null, sourceBookId = id, sourceChapterPath = "/books/1/a b.xhtml"
            ))
            db.phraseDao().insertPhrase(Phrase(
                phrase = "look up", partOfSpeech = null, definitionCn = "查阅", definitionEn = null, contextSentence = "Look it up.",
                difficulty = null, category = null, sourceBookId = null, sourceChapterPath = null, sourceVideoId = 5, sourceStartTime = 12_000
            ))
            db.intensiveReadingDao().insertReading(IntensiveReading(
                originalText = "look up", context = "Look it up.", translation = "查阅", analysisJson = "{}",
                sourceBookId = null, sourceChapterPath = null, videoId = 5, startTime = 12_000
            ))
            db.subtitleMetadataDao().insertOrUpdate(SubtitleMetadata(videoId = 5, startTime = 12_000, translation = "查一下"))
            id
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // As the *_Factory classes build them
        val shelf = BookshelfViewModel_Factory.newInstance(
            db.bookDao(), db.chapterDao(), db.intensiveReadingDao(), db.wordLevelDao(), db.bookReadingDayDao(), EpubParser(), context
        )
        val vocabulary = VocabularyViewModel_Factory.newInstance(
            db.vocabularyDao(), db.phraseDao(), db.intensiveReadingDao(), db.subtitleMetadataDao(), context
        )
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // The source routes as OneBookNavHost declares them
            NavHost(nav, "vocabulary") {
                composable("vocabulary") { VocabularyContent(shelf, context, nav, vocabulary) }
                composable(
                    "reader/{bookId}?chapterPath={chapterPath}&targetSentence={targetSentence}&preventUpdateProgress={preventUpdateProgress}",
                    listOf(
                        navArgument("bookId") { type = NavType.LongType },
                        navArgument("chapterPath") { type = NavType.StringType; nullable = true },
                        navArgument("targetSentence") { type = NavType.StringType; nullable = true },
                        navArgument("preventUpdateProgress") { type = NavType.BoolType; defaultValue = false }
                    )
                ) { entry ->
                    val a = entry.arguments!!
                    Text("reader ${a.getLong("bookId")}|${a.getString("chapterPath")}|${a.getString("targetSentence")}|${a.getBoolean("preventUpdateProgress")}")
                }
                composable(
                    "video_player/{videoId}?startTime={startTime}",
                    listOf(navArgument("videoId") { type = NavType.LongType }, navArgument("startTime") { type = NavType.LongType; defaultValue = 0L })
                ) { entry -> Text("video ${entry.arguments!!.getLong("videoId")}|${entry.arguments!!.getLong("startTime")}") }
            }
        }

        listOf("harbour", "港口", "a port", "The harbour was quiet.", "来源：《Harbour Tales》").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("朗读").performClick()
        assertEquals("harbour", tts.lastSpokenText)
        compose.onNodeWithText("harbour").performClick()
        compose.onNodeWithText("reader $bookId|/books/1/a b.xhtml|The harbour was quiet.|true").assertExists()
        compose.runOnUiThread { nav.popBackStack() }

        compose.onNodeWithText("词组 1").performClick()
        listOf("look up", "查阅", "来源：视频").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("look up").performClick()
        compose.onNodeWithText("video 5|12000").assertExists()
        compose.runOnUiThread { nav.popBackStack() }

        // Deleting a phrase also drops its intensive reading and frees the subtitle line's translation
        compose.onNodeWithContentDescription("删除").performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { db.intensiveReadingDao().getCount() == 0 } }
        compose.onNodeWithText("还没有收藏").assertExists()
        runBlocking {
            assertTrue(db.phraseDao().getAllPhrasesDirect().isEmpty())
            assertNull(db.subtitleMetadataDao().getMetadata(5, 12_000)!!.translation)
            assertEquals(listOf("harbour"), db.vocabularyDao().getAllVocabulariesDirect().map { it.word })
        }
    }
}
