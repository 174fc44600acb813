/*
 * Drives the Compose settings screen against the AiStandIn server at `AiStandIn.baseUrl`, with a
 * `ReaderViewModel` built straight from real DAOs, repositories and services rather than through
 * Hilt. The first test fills the key, URL and a custom model by text-field position, then selects
 * and drags that model, saves, and checks that the verification logs, the on-screen result and the
 * persisted settings all carry the same order. The second test calls `verifyConnection` directly
 * with a key the server answers with 401, and checks every model's log line. `tearDown` resets the
 * shared BookServer, DataStore and database singleton so each test starts from defaults.
 */
package com.example.onebook.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.AiStandIn
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.di.NetworkModule
import com.example.onebook.ui.screens.SettingsScreen
import com.example.onebook.ui.viewmodel.ReaderViewModel
import com.example.onebook.ui.viewmodel.ReaderViewModel_Factory
import com.example.onebook.utils.BookServer
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.SmilParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The AI settings against the AI stand-in (stubs/AiServer.java) on a free local port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class SettingsScreenTest {
    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseModule.provideAppDatabase(context)
    /**
     * Kept in a field so `tearDown` can stop the same server instance that the view model was
     * given.
     */
    private val bookServer = BookServer(context)
    private val settings = SettingsRepository(context)
    private val baseUrl = AiStandIn.baseUrl

    /** Built as ReaderViewModel_Factory builds it. */
    private val viewModel = ReaderViewModel_Factory.newInstance(
        NLPManager(context), db.bookDao(), db.chapterDao(), db.vocabularyDao(), db.intensiveReadingDao(),
        db.readingProgressDao(), db.wordLevelDao(), db.phraseDao(), settings,
        StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao()), SmilParser(), bookServer,
        SiliconFlowService(NetworkModule.provideOkHttpClient()), context
    )

    /**
     * Runs after each test. It clears the DataStore preferences so a saved key, URL or model list
     * cannot carry over into the next test. It then closes and nulls the `AppDatabase.instance`
     * singleton.
     */
    @After
    fun tearDown() {
        bookServer.stop()
        runBlocking { getDataStore(context).edit { it.clear() } }
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * Polls for up to 20 000 ms. Each poll first runs `waitForIdle` so that pending recompositions
     * settle before `condition` is read. Compose's `waitUntil` throws on timeout rather than
     * returning false.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    @Test
    fun keyUrlAndAReorderedCustomModelAreSavedAndEachModelIsVerified() {
        // A fresh NavController is passed in, so nothing on this screen navigates away during the
        // test.
        compose.setContent { SettingsScreen(rememberNavController(), viewModel) }
        // Text fields are found by their position among nodes with a set-text action: index 0
        // takes the key and index 1 the base URL. This depends on the screen's field order.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("key")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(baseUrl)
        compose.onNodeWithText("+ 添加自定义模型").performClick()
        // Clicking "+ 添加自定义模型" adds a third editable field, which is therefore index 2.
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("my/model")
        compose.onNodeWithText("添加").performClick()
        // The custom model's text appearing shows that "添加" went through and the list recomposed.
        waitFor { compose.onAllNodesWithText("my/model").fetchSemanticsNodes().isNotEmpty() }
        // rows: the selected Qwen first, then the system models, then the custom one; selecting appends it
        compose.onAllNodes(isToggleable())[3].performClick()
        // A size of 2 means the one model already selected plus my/model, appended at the end.
        waitFor { viewModel.readerSettings.value.aiSelectedModels.size == 2 }
        // drag my/model (now the second row) above Qwen
        compose.onAllNodesWithContentDescription("Drag to reorder")[1].performTouchInput {
            down(center)
            // Ten 10 dp steps lift the pointer 100 dp in total before it is released.
            repeat(10) { moveBy(Offset(0f, -10.dp.toPx())) }
            up()
        }
        val order = listOf("my/model", "Qwen/Qwen2.5-7B-Instruct")
        // The order is read from `SettingsRepository`'s flow rather than the view model. This
        // shows the reorder was already persisted before "保存并验证" is pressed.
        waitFor { runBlocking { settings.readerSettings.first() }.aiSelectedModels == order }

        compose.onNodeWithText("保存并验证").performClick()
        waitFor { compose.onAllNodesWithText("验证完成").fetchSemanticsNodes().isNotEmpty() }
        // There is one log entry per selected model, in the saved order. A response that contains
        // its own model name shows that each request was sent with that model.
        val logs = viewModel.verificationLogs.value
        assertEquals(order, logs.map { it.model })
        assertTrue(logs.all { it.isSuccess && it.response.contains(it.model) })
        // A substring match is used because the line carries more text after the model name.
        compose.onNodeWithText("✓ my/model", substring = true).assertExists()
        val saved = runBlocking { settings.readerSettings.first() }
        assertEquals(listOf("key", baseUrl, order), listOf(saved.aiApiKey, saved.aiBaseUrl, saved.aiSelectedModels))

    }

    @Test
    fun aRejectedKeyShowsInEachModelsLogLine() {
        // No content is set here: the view model is exercised without any UI.
        viewModel.verifyConnection("wrong-key", baseUrl, listOf("m1", "m2"))
        // `Success` marks the verification run as finished even though every model failed. The
        // failures are visible only in `verificationLogs`.
        waitFor { viewModel.verificationState.value is ReaderViewModel.VerificationResult.Success }
        val logs = viewModel.verificationLogs.value
        assertEquals(listOf("m1", "m2"), logs.map { it.model })
        // Each model gets its own failed entry rather than the run stopping at the first 401.
        assertTrue(logs.all { !it.isSuccess && it.response.startsWith("Authentication failed: 401") })
    }
}
