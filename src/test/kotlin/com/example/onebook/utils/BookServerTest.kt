/*
 * Starts BookServer and fetches files through its /local route, which takes a file's absolute
 * path. Files under filesDir/books come back with their content type and bytes, and chapter HTML
 * comes back without its stylesheet link. Anything missing or outside that tree gives 404. Markup
 * placed in a requested URL must not come back in any response body. The server is stopped after
 * each test.
 */
package com.example.onebook.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookServerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = BookServer(context)
    private val client = OkHttpClient()

    @After
    fun stop() = server.stop()

    /**
     * An absolute path starts with a slash, so the URL becomes /local/<path>; port 8080 is fixed
     * here, so the server must listen on it.
     */
    private fun get(path: String) =
        client.newCall(Request.Builder().url("http://localhost:8080/local$path").build()).execute()

    @Test
    fun servesOnlyBookFilesByAbsolutePathAnd404sMissingOnes() {
        val dir = File(context.filesDir, "books/7/OEBPS").apply { mkdirs() }
        val image = File(dir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val chapter = File(dir, "chapter1.xhtml").apply {
            writeText("<html><head><link rel=\"stylesheet\" href=\"style.css\"/></head><body><span id=\"c1s1\">Anna reads.</span></body></html>")
        }
        server.startServer()
        assertTrue(server.isServerRunning())

        get(image.absolutePath).use {
            assertEquals(200, it.code)
            assertEquals("image/png", it.header("Content-Type"))
            assertArrayEquals(image.readBytes(), it.body!!.bytes())
        }
        get(chapter.absolutePath).use {
            val html = it.body!!.string()
            assertTrue(it.header("Content-Type")!!.startsWith("text/html"))
            assertTrue(html.contains("<span id=\"c1s1\">Anna reads.</span>"))
            // The served chapter keeps its text but loses its stylesheet link.
            assertFalse(html.contains("stylesheet"))
        }
        get(File(dir, "missing.png").absolutePath).use { assertEquals(404, it.code) }
        // nothing outside filesDir/books; a missing page shows the request's markup as text
        get(File(context.filesDir, "notes.txt").apply { writeText("private") }.absolutePath).use { assertEquals(404, it.code) }
        // One URL is a missing file under the book folder and the other lies outside /local; in
        // both, the raw <b> tag must not appear.
        for (url in listOf("http://localhost:8080/local${dir.absolutePath}/<b>missing</b>.xhtml", "http://localhost:8080/<b>x</b>")) {
            client.newCall(Request.Builder().url(url).build()).execute().use {
                assertFalse(it.body!!.string().contains("<b>"))
            }
        }
    }
}
