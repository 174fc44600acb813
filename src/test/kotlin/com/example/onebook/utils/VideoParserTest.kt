/*
 * Serves a watch page and a generated MP4 from MockWebServer and calls
 * VideoParser.getVideoDetails. Share text must yield the page's title, its JSON-LD duration in
 * milliseconds, the MP4 as the stream URL and the cleaned link as the source. When every request
 * gets 404, the call must fail with the "Parsing failed (Update also failed" message after exactly
 * two requests.
 */
package com.example.onebook.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VideoParser through yt-dlp (stubs/) against a local watch page for a local mp4. */
@RunWith(RobolectricTestRunner::class)
class VideoParserTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer()
    private val parser = VideoParser(ApplicationProvider.getApplicationContext<Context>())

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun shareTextImportsTheLinkedVideoWithTitleAndDuration() = runBlocking {
        val mp4 = File(tmp.root, "harbour.mp4")
        // Makes a 3 s silent blue picture, and the exit code must be 0 before it is served.
        val ffmpeg = ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=3",
            "-c:v", "libx264", mp4.path).redirectErrorStream(true).start()
        assertEquals(0, ffmpeg.waitFor())
        // url("/") ends with a slash, so base + "watch" gives /watch.
        val base = server.url("/").toString()
        // yt-dlp gives no duration for a bare mp4 link, so the mp4 is linked from a page that states it
        val page = """<html><head><script type="application/ld+json">{"@context":"https://schema.org",
            "@type":"VideoObject","name":"Harbour Walk","duration":"PT3S","contentUrl":"${base}harbour.mp4"}</script></head></html>"""
        server.dispatcher = object : Dispatcher() {
            // Any path other than the page and the MP4 gets 404.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl?.encodedPath) {
                "/watch" -> MockResponse().setHeader("Content-Type", "text/html").setBody(page)
                "/harbour.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(mp4.readBytes()))
                else -> MockResponse().setResponseCode(404)
            }
        }

        // takeRequest below reads the first request, so the page must be the first thing fetched.
        val info = parser.getVideoDetails("【Harbour Walk】 ${base}watch?id=7). 快来看!")

        // the link is cut out of the share text without its trailing punctuation
        assertEquals("/watch?id=7", server.takeRequest().path)
        assertEquals("Harbour Walk", info.video.title)
        assertEquals(3000L, info.video.duration)
        assertEquals("${base}harbour.mp4", info.video.streamUrl)
        assertEquals("${base}watch?id=7", info.video.sourceUrl)
    }

    @Test
    fun httpErrorIsRetriedOnceThenReportedAsFailure() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        val result = runCatching { parser.getVideoDetails(server.url("/gone").toString()) }
        assertTrue(result.exceptionOrNull()?.message.orEmpty().startsWith("Parsing failed (Update also failed"))
        // The two requests are the first attempt and one retry.
        assertEquals(2, server.requestCount)
    }
}
