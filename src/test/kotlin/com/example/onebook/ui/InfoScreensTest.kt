/*
 * Checks the about, contact and log-download screens, each composed on its own with the Compose
 * test rule on Robolectric. About is shown through its route body inside a NavHost. The contact
 * test reads the clipboard and the activities that its links start. The log screen gets a registry
 * whose every launch is answered with a content URI, and Robolectric captures that URI's output
 * stream in memory.
 */
package com.example.onebook.ui

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.ui.navigation.ProfileAboutContent
import com.example.onebook.ui.screens.ContactScreen
import com.example.onebook.ui.screens.LogDownloadScreen
import com.gallelio.util.FolioTraceLogger
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class InfoScreensTest {
    /**
     * order 0 makes this rule wrap the compose rule, so it applies before that rule launches its
     * activity.
     */
    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aboutShowsTheInstalledVersionAndTheReleaseNotes() {
        // through the route body, as OneBookNavHost calls it
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "profile/about") { composable("profile/about") { ProfileAboutContent(nav) } }
        }
        compose.onNodeWithText("当前版本 v2.1.8").assertExists()
        compose.onNodeWithText("v2.1.6").assertExists()
    }

    @Test
    fun contactCopiesEmailAndWechatAndOpensTheLinks() {
        lateinit var host: Activity
        // The host activity is taken from LocalContext so its shadow can report the activities
        // that the links start.
        compose.setContent { host = LocalContext.current as Activity; ContactScreen(rememberNavController()) }
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // The copy buttons are tapped by index, and after each tap the first clip item holds what
        // that button copied.
        val copied = listOf(0, 1).map {
            compose.onAllNodesWithText("复制")[it].performClick()
            clipboard.primaryClip!!.getItemAt(0).text.toString()
        }
        assertEquals(listOf("developer@mail.example", "example_wechat"), copied)
        val opened = listOf("@example_user", "小红书").map {
            compose.onNodeWithText(it).performClick()
            // nextStartedActivity takes one started intent per tap, so each link's intent is read
            // in turn.
            shadowOf(host).nextStartedActivity.let { intent -> intent.action to intent.dataString }
        }
        assertEquals(listOf(Intent.ACTION_VIEW to "https://x.com/example_user",
            Intent.ACTION_VIEW to "https://www.xiaohongshu.com/user/profile/example_user"), opened)
    }

    @Test
    fun logsListsTheDiagnosticFilesAndSavesOneWhereTheUserPicks() {
        // Starting and ending a session writes one trace log under filesDir/folio_logs, and its
        // file name carries the book id and title.
        FolioTraceLogger.startSession(context, "3", "Dune", "/books/dune.epub")
        FolioTraceLogger.endSession("closed")
        // Setting the trace log's modified time to 1000 ms after the epoch makes it older than the
        // diag log written next, which fixes the list order.
        File(context.filesDir, "folio_logs").listFiles()!!.single().setLastModified(1000)
        OneBookDiag.init(context)
        OneBookDiag.i("Test", "hello from the diag log")
        val target = ByteArrayOutputStream()
        val uri = Uri.parse("content://docs/saved.log")
        // Whatever is written to this URI lands in target, so the saved bytes can be checked.
        shadowOf(context.contentResolver).registerOutputStream(uri, target)
        // Every picker launch is answered with uri, without starting an activity.
        val registry = AnsweringRegistry(uri)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides registry) { LogDownloadScreen(onBack = {}) }
        }
        compose.onNodeWithText("_book_3_Dune.log", substring = true).assertExists()
        // newest first: the diag log heads the list
        compose.onNodeWithText("app_diag.log").assertExists()
        // Index 0 is the download button of the first row, which is the diag log.
        compose.onAllNodesWithContentDescription("下载")[0].performClick()
        // The picker was launched once, with the diag log's file name as its input.
        assertEquals(listOf("app_diag.log"), registry.inputs)
        assertTrue(target.toString().contains("hello from the diag log"))
    }
}
