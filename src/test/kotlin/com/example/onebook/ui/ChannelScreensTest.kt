/*
 * Runs MainActivity on Robolectric and drives the channel screens from its bottom bar, with one
 * MockWebServer standing in for every remote page. serve maps exact request paths, query included,
 * to canned responses, so feeds, channel pages, watch pages and video bytes all come from that
 * server. The app's own database is read back after UI actions. The tests cover subscribing to a
 * channel looked up by URL, reordering and unsubscribing, paging a feed and opening a video, and
 * resolving a stream URL before playback. The last test stops the main clock's auto-advance and
 * steps it with advanceUntil.
 */
package com.example.onebook.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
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
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.MainActivity
import com.example.onebook.advanceUntil
import com.example.onebook.closeApp
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Channel
import com.example.onebook.data.local.entities.ChannelVideo
import com.example.onebook.ui.video.speechMp4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The channel screens reached from MainActivity's bottom bar, on the app's own routes, view models and database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ChannelScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Opened on first use, inside a test body, after the activity rule has started the app.
     */
    private val db by lazy { AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()) }
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        compose.activity.closeApp()
    }

    /** Serves each path (with its query) its response; anything else is a 404. */
    private fun serve(vararg pages: Pair<String, MockResponse>) {
        server.dispatcher = object : Dispatcher() {
            // request.path includes the query, so a key with a query string must match it exactly.
            override fun dispatch(request: RecordedRequest) = pages.toMap()[request.path] ?: MockResponse().setResponseCode(404)
        }
    }

    private fun page(type: String, body: String) = MockResponse().setHeader("Content-Type", type).setBody(body)

    /**
     * An Atom feed titled Harbour that declares the yt and media prefixes used by the entries,
     * which are spliced in as raw XML; by default the feed has no entries.
     */
    private fun feed(entries: String = "") = page("application/atom+xml", """<?xml version="1.0" encoding="UTF-8"?>
        <feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" xmlns:media="http://search.yahoo.com/mrss/"
          xmlns="http://www.w3.org/2005/Atom"><title>Harbour</title>$entries</feed>""")

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitForIdle before each look lets the composition and pending work settle; the default wait
     * is 20 seconds.
     */
    private fun waitForText(text: String, ms: Long = 20_000) = compose.waitUntil(ms) { compose.waitForIdle(); shows(text) }

    private fun openChannels() = compose.onNode(hasContentDescription("频道订阅")).performClick()

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** A channel's page has loaded once its list shows last and "加载更多" is back at the end (the next page starts after the rows shown). */
    private fun waitForPage(last: String) = compose.waitUntil(20_000) { runCatching { scrollTo(last); scrollTo("加载更多") }.isSuccess }

    @Test
    fun aChannelUrlIsLookedUpWithYtDlpAndSubscribed() = runBlocking {
        // the YouTube host can't be reached here: yt-dlp reads a local channel page instead
        serve("/youtube.com/@harbour" to page("text/html", """<html><head><title>Harbour Channel</title>
            <meta property="og:description" content="Walks by the sea"></head>
            <body><video src="a.mp4"></video><video src="b.mp4"></video></body></html>"""))
        // The lookup URL is the server's own, and the saved channel's url must equal it exactly.
        val url = server.url("/youtube.com/@harbour").toString()
        openChannels()
        compose.onNodeWithContentDescription("搜索频道").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(url)
        compose.onNodeWithContentDescription("搜索").performClick()
        // The lookup gets 60 seconds instead of the usual 20.
        waitForText("Harbour Channel", 60_000)
        compose.onNodeWithText("Walks by the sea").assertExists()
        compose.onNodeWithText("订阅").performClick()
        waitForText("已订阅")
        val saved = db.channelDao().getAllChannels().first().single()
        // The page's title becomes the channel title, and the platform is recorded as YouTube even
        // though the host is local.
        assertEquals(listOf("Harbour Channel", "YouTube", url), listOf(saved.title, saved.platform, saved.url))
    }

    @Test
    fun subscriptionsReorderUnsubscribeAndPageThroughAFeedToPlayAVideo() = runBlocking {
        serve("/feeds/videos.xml?channel_id=UCharbour" to feed((1..25).joinToString("") {
            """<entry><yt:videoId>v$it</yt:videoId><title>Walk $it</title><media:group><media:title>Walk $it</media:title>
               <media:thumbnail url="http://img.test/$it.jpg" width="480" height="360"/></media:group></entry>"""
        }))
        val feed = server.url("/feeds/videos.xml?channel_id=UCharbour").toString()
        // insertChannel's result is the id used below to read this channel's stored videos.
        val harbour = db.channelDao().insertChannel(Channel(title = "Harbour", platform = "YouTube", url = feed, thumbnailUrl = "", order = 0))
        db.channelDao().insertChannel(Channel(title = "Other", platform = "YouTube", url = "http://other.test/feed", thumbnailUrl = "", order = 1))
        openChannels()
        waitForText("Other")
        // The first 下移 belongs to Harbour, the order 0 channel, and moves it below Other.
        compose.onAllNodesWithContentDescription("下移")[0].performClick()
        compose.waitUntil(10_000) { runBlocking { db.channelDao().getAllChannels().first().map { it.title } } == listOf("Other", "Harbour") }
        // The unsubscribe button inside Other's row, not Harbour's.
        compose.onNode(hasContentDescription("取消订阅") and hasAnyAncestor(hasText("Other"))).performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); !shows("Other") }

        suspend fun rows() = db.channelVideoDao().getVideosByChannel(harbour).first().map { it.title }
        // useUnmergedTree reaches the title text node itself, not only its merged row.
        compose.onNodeWithText("Harbour", useUnmergedTree = true).performClick()
        waitForPage("Walk 20")
        // Opening the channel stores only the first 20 of the 25 entries.
        assertEquals((1..20).map { "Walk $it" }, rows())
        // Each tap is followed by a wait until the list scrolls to Walk 25 and then to 加载更多 again.
        repeat(3) {
            compose.onNodeWithText("加载更多").performClick()
            waitForPage("Walk 25")
        }
        // the second page holds the last 5; the empty third page ends paging, so the fourth is never asked for
        assertEquals((1..25).map { "Walk $it" }, rows())
        assertEquals(3, server.requestCount)

        // a tapped video is imported into the library and opens in the player
        scrollTo("Walk 3")
        compose.onNodeWithText("Walk 3").performClick()
        // The 导出 PDF action shows that the player screen has opened.
        compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithContentDescription("导出 PDF").fetchSemanticsNodes().isNotEmpty() }
        // The imported resource is keyed by the watch URL built from the entry's videoId v3, and
        // it keeps the feed's title and thumbnail.
        val imported = db.videoResourceDao().getVideoByUrl("https://www.youtube.com/watch?v=v3")!!
        assertEquals("Walk 3" to "http://img.test/3.jpg", imported.title to imported.thumbUrl)
    }

    @Test
    fun aChannelVideoHasItsUrlResolvedAndPlaysAndBackShowsTheChannelAgain() = runBlocking {
        val mp4 = speechMp4(tmp.root, "walk", "", mute = true)
        val base = server.url("/").toString()
        serve(
            "/feeds/videos.xml?channel_id=UCharbour" to feed(),
            "/watch" to page("text/html", """<html><head><script type="application/ld+json">{"@context":"https://schema.org",
                "@type":"VideoObject","name":"Harbour Walk","duration":"PT2S","contentUrl":"${base}walk.mp4"}</script></head></html>"""),
            "/walk.mp4" to MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(mp4.readBytes()))
        )
        val harbour = db.channelDao().insertChannel(
            Channel(title = "Harbour", platform = "YouTube", url = "${base}feeds/videos.xml?channel_id=UCharbour", thumbnailUrl = ""))
        // The stored channel video has only its watch page as sourceUrl.
        db.channelVideoDao().insertVideos(listOf(
            ChannelVideo(channelId = harbour, title = "Harbour Walk", duration = 0, thumbUrl = "", sourceUrl = "${base}watch", publishedAt = 0)))
        openChannels()
        waitForText("Harbour")
        compose.onNodeWithText("Harbour", useUnmergedTree = true).performClick()
        waitForText("Harbour Walk")
        // From here the test advances the main clock itself, so the short-lived resolving notice
        // can be seen before it is replaced.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Harbour Walk").performClick()

        // the player has neither a file nor a stream URL: it resolves one from the page with yt-dlp, saves it and loads it
        compose.advanceUntil("the resolving notice") { shows("Resolving video URL...") }
        // The resolved stream URL is saved on the video resource stored under the watch page URL.
        compose.advanceUntil("the resolved URL") { runBlocking { db.videoResourceDao().getVideoByUrl("${base}watch") }?.streamUrl == "${base}walk.mp4" }
        val paths = mutableListOf<String?>()
        compose.advanceUntil("the player to load the resolved URL") {
            // Moves every recorded request into paths in arrival order; walk.mp4 counts only if it
            // was fetched at or after the /watch request.
            while (server.requestCount > paths.size) paths += server.takeRequest().path
            "/walk.mp4" in paths.drop(paths.indexOf("/watch"))
        }
        compose.onNodeWithText("Harbour Walk").assertExists() // the player's title

        // back from the player shows the channel that was open, not the subscription list
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.advanceUntil("the channel's videos") { shows("加载更多") && shows("Harbour Walk") }
        compose.onNodeWithText("Harbour").assertExists()
        assertEquals(false, shows("频道订阅"))
    }
}
