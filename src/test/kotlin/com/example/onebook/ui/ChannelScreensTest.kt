package com.example.onebook.ui

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Channel
import com.example.onebook.di.DatabaseModule
import com.example.onebook.ui.navigation.ChannelListContent
import com.example.onebook.ui.navigation.ChannelSearchContent
import com.example.onebook.ui.viewmodel.ChannelViewModel
import com.example.onebook.utils.VideoParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ChannelScreensTest {
    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseModule.provideAppDatabase(context)
    private val viewModel = ChannelViewModel(db.channelDao(), db.videoResourceDao(), db.channelVideoDao(), VideoParser(context))
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    private fun serve(path: String, type: String, body: String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == path) MockResponse().setHeader("Content-Type", type).setBody(body) else MockResponse().setResponseCode(404)
        }
    }

    private fun waitForText(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aChannelUrlIsLookedUpWithYtDlpAndSubscribed() = runBlocking {
        // the YouTube host can't be reached here: yt-dlp reads a local channel page instead
        serve("/youtube.com/@harbour", "text/html", """<html><head><title>Harbour Channel</title>
            <meta property="og:description" content="Walks by the sea"></head>
            <body><video src="a.mp4"></video><video src="b.mp4"></video></body></html>""")
        val url = server.url("/youtube.com/@harbour").toString()
        compose.setContent { ChannelSearchContent(rememberNavController(), viewModel) }
        compose.onNode(hasSetTextAction()).performTextInput(url)
        compose.onNodeWithContentDescription("搜索").performClick()
        waitForText("Harbour Channel", 60_000)
        compose.onNodeWithText("Walks by the sea").assertExists()
        compose.onNodeWithText("订阅").performClick()
        waitForText("已订阅")
        val saved = db.channelDao().getAllChannels().first().single()
        assertEquals(listOf("Harbour Channel", "YouTube", url), listOf(saved.title, saved.platform, saved.url))
    }

    @Test
    fun subscriptionsReorderUnsubscribeAndPageThroughAFeedToPlayAVideo() = runBlocking {
        val entries = (1..25).joinToString("") {
            """<entry><yt:videoId>v$it</yt:videoId><title>Walk $it</title><media:group><media:title>Walk $it</media:title>
               <media:thumbnail url="http://img.test/$it.jpg" width="480" height="360"/></media:group></entry>"""
        }
        serve("/feeds/videos.xml?channel_id=UCharbour", "application/atom+xml", """<?xml version="1.0" encoding="UTF-8"?>
            <feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" xmlns:media="http://search.yahoo.com/mrss/"
              xmlns="http://www.w3.org/2005/Atom"><title>Harbour</title>$entries</feed>""")
        val feed = server.url("/feeds/videos.xml?channel_id=UCharbour").toString()
        db.channelDao().insertChannel(Channel(title = "Harbour", platform = "YouTube", url = feed, thumbnailUrl = "", order = 0))
        db.channelDao().insertChannel(Channel(title = "Other", platform = "YouTube", url = "http://other.test/feed", thumbnailUrl = "", order = 1))
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "channel_list") {
                composable("channel_list") { ChannelListContent(nav, viewModel) }
                composable("video_player/{videoId}") { Text("playing ${it.arguments?.getString("videoId")}") }
            }
        }
        waitForText("Other")
        compose.onAllNodesWithContentDescription("下移")[0].performClick()
        compose.waitUntil(10_000) { runBlocking { db.channelDao().getAllChannels().first().map { it.title } } == listOf("Other", "Harbour") }
        compose.onAllNodesWithContentDescription("取消订阅")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Other").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Harbour", useUnmergedTree = true).performClick()
        waitForText("Walk 1")
        assertEquals((1..20).map { "Walk $it" }, viewModel.channelVideos.value.map { it.title })
        repeat(3) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
            compose.onNodeWithText("加载更多").performClick()
            compose.waitUntil(10_000) { compose.waitForIdle(); !viewModel.isLoadingVideos.value }
        }
        // the second page holds the last 5; the empty third page ends paging, so the fourth is never asked for
        assertEquals((1..25).map { "Walk $it" }, viewModel.channelVideos.value.map { it.title })
        assertEquals(3, server.requestCount)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Walk 3"))
        compose.onNodeWithText("Walk 3").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("playing", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val imported = db.videoResourceDao().getVideoByUrl("https://www.youtube.com/watch?v=v3")!!
        compose.onNodeWithText("playing ${imported.id}").assertExists()
        assertEquals("Walk 3" to "http://img.test/3.jpg", imported.title to imported.thumbUrl)
    }
}
