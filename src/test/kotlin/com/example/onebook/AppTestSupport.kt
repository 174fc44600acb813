package com.example.onebook

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.ui.navigation.OneBookNavHost
import com.example.onebook.utils.BookServer
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.inject.Provider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity showing the app's own OneBookNavHost on a NavController that the test holds, so
 * that a test opens any route as a link in the app would; the routes get their view models from
 * the app's Hilt component, as in the app. Call it while the test clock advances by itself.
 */
fun AndroidComposeTestRule<*, MainActivity>.showAppNavHost(): NavHostController {
    lateinit var nav: NavHostController
    runOnUiThread { activity.setContent { MaterialTheme { nav = rememberNavController(); OneBookNavHost(nav) } } }
    waitForIdle() // the activity's composition takes the new content on its next frame
    return nav
}

/**
 * Stops the component's BookServer, a singleton that the reader starts and the app never stops,
 * and lets the next test open a database of its own. This one stays open: the activity and its
 * view models outlive the test's @After, and their queries would fail on a closed database.
 */
fun MainActivity.closeApp() {
    val component = (application as OneBookApplication).generatedComponent()
    (component.javaClass.getDeclaredField("bookServerProvider").apply { isAccessible = true }.get(component) as Provider<*>)
        .get().let { (it as BookServer).stop() }
    AppDatabase.instance = null
}

/**
 * Moves the compose clock and the main looper on, 50 ms a step, until cond holds after a step:
 * for screens that never idle (the reader's loading spinner, a playing video).
 */
fun AndroidComposeTestRule<*, *>.advanceUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 90_000
    while (true) {
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** The WebView that the activity shows, if any. */
fun Activity.webView(view: View = window.decorView): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

/** A GET request that a WebView hands to its client. */
fun webRequest(url: String, mainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** An EPUB with two chapters. */
fun epub(file: File, title: String, text: String) = file.apply {
    parentFile?.mkdirs()
    ZipOutputStream(outputStream()).use { zip ->
        fun put(name: String, content: String) {
            zip.putNextEntry(ZipEntry(name)); zip.write(content.toByteArray()); zip.closeEntry()
        }
        put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="content.opf"/></rootfiles></container>""")
        put("content.opf", """<package><metadata><title>$title</title></metadata><manifest><item id="a" href="a.xhtml"/>
            <item id="b" href="b.xhtml"/></manifest><spine><itemref idref="a"/><itemref idref="b"/></spine></package>""")
        put("a.xhtml", "<html><body><p>$text</p></body></html>")
        put("b.xhtml", "<html><body><p>The end.</p></body></html>")
    }
}
