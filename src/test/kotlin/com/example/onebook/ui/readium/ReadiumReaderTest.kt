package com.example.onebook.ui.readium

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.di.DatabaseModule
import com.example.onebook.di.NetworkModule
import com.example.onebook.ui.RegisterComponentActivity
import com.example.onebook.ui.navigation.ReadiumReaderContent
import com.example.onebook.ui.screens.ReaderJsScripts
import com.example.onebook.ui.viewmodel.ReaderViewModel_Factory
import com.example.onebook.utils.BookServer
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.SmilParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReadiumReaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val db = DatabaseModule.provideAppDatabase(context)
    private val bookServer = BookServer()
    private val viewModels = ViewModelStore()

    @After
    fun tearDown() {
        viewModels.clear()
        bookServer.stop()
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * Opens `readium_reader/{bookId}` as OneBookNavHost declares it. Until the Hilt component
     * exists, the route's hiltViewModel() finds a ReaderViewModel built as ReaderViewModel_Factory
     * builds it in the store of the owner it is given.
     */
    private fun openRoute(bookId: Long): NavHostController {
        val viewModel = ReaderViewModel_Factory.newInstance(
            NLPManager(context), db.bookDao(), db.chapterDao(), db.vocabularyDao(), db.intensiveReadingDao(),
            db.readingProgressDao(), db.wordLevelDao(), db.phraseDao(), SettingsRepository(context),
            StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao()), SmilParser(), bookServer,
            SiliconFlowService(NetworkModule.provideOkHttpClient()), context
        )
        val owner = object : ViewModelStoreOwner { override val viewModelStore = viewModels }
        ViewModelProvider(owner, viewModelFactory { initializer { viewModel } })[viewModel::class.java]
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "shelf") {
                composable("shelf") {}
                composable(
                    route = "readium_reader/{bookId}?chapterPath={chapterPath}",
                    arguments = listOf(
                        navArgument("bookId") { type = NavType.LongType },
                        navArgument("chapterPath") { type = NavType.StringType; nullable = true; defaultValue = null }
                    )
                ) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { ReadiumReaderContent(navController = nav) }
                }
            }
        }
        compose.runOnIdle { nav.navigate("readium_reader/$bookId") }
        return nav
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    private fun webView(view: View = compose.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun routeShowsTheBookChaptersAndSavesTheParsedProgress() {
        val (bookId, paths) = runBlocking {
            val id = db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = "/books/t.txt"))
            db.chapterDao().insertChapters(List(3) { Chapter(bookId = id, title = "Chapter $it", filePath = "/books/$id/ch$it.xhtml", chapterOrder = it) })
            id to db.chapterDao().getChaptersByBookId(id).map { it.contentPath }
        }
        openRoute(bookId)
        waitFor { compose.onAllNodesWithText("第 1 / 3 章").fetchSemanticsNodes().isNotEmpty() }
        val webView = webView()!!
        assertEquals("http://localhost:8080/local${paths[0]}", shadowOf(webView).lastLoadedUrl)

        compose.onNodeWithText("下一章").performClick()
        waitFor { shadowOf(webView).lastLoadedUrl == "http://localhost:8080/local${paths[1]}" }
        compose.onNodeWithText("第 2 / 3 章").assertExists()

        // A finished page gets the reader scripts in Readium mode: the lookup goes base64-wrapped into iframes
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        waitFor { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("__onebookB64ToUtf8") }

        // Leaving the screen asks the page for its position and saves what the view model parses
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(ReaderJsScripts.getSaveProgressJs(), shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"percent\\\":0.5,\\\"locator\\\":{\\\"xpath\\\":\\\"/html/body\\\"}}\"")
        var saved: Pair<Float, String?>? = null
        waitFor { saved = runBlocking { db.readingProgressDao().getProgressByBookId(bookId) }?.let { it.scrollPercentage to it.chapterPath }; saved != null }
        assertEquals(0.5f to paths[1], saved)
        assertEquals(0.5f, runBlocking { db.bookDao().getBookById(bookId)!!.readingProgress }, 1e-6f)
    }

    @Test
    fun anEpubBookTurnsBackWithTheReadiumReaderDisabled() {
        val epub = File(context.filesDir, "b.epub").apply { writeText("epub") }
        val bookId = runBlocking { db.bookDao().insertBook(Book(title = "T", author = "A", coverPath = null, filePath = epub.path)) }
        val nav = openRoute(bookId)
        // the route leaves (its effect may pop again while the exit runs, so the shelf can go too)
        waitFor { nav.currentDestination?.route?.startsWith("readium_reader") != true }
        assertEquals("Readium Reader is disabled. Please use GalleLio.", ShadowToast.getTextOfLatestToast())
    }
}
