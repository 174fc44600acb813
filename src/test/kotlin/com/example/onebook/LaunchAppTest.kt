/*
 * A Robolectric smoke test can first write AI settings from system properties, then launches the
 * package's launcher activity and runs the main looper until the demo book's text shows. It then
 * prints every visible text and saves a PNG of the window. Texts come from a depth-first walk that
 * reads both classic TextViews and the Compose semantics trees hosted in the view tree.
 */
package com.example.onebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.repository.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * "Start the app": launches the manifest's LAUNCHER activity, prints the screen's texts and writes a
 * PNG; it fails unless the shelf shows the demo book. -Dai.url / -Dai.key put the AI server's
 * address and key into the app's settings first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchAppTest {
    @Test fun launch() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Only with -Dai.url: reads the current settings once, replaces just the two AI fields and
        // stores them before the activity starts, so the app sees them on launch.
        System.getProperty("ai.url")?.let { url ->
            val settings = SettingsRepository(ctx)
            // first() takes the flow's current settings; runBlocking keeps the write finished
            // before launch.
            runBlocking {
                settings.updateSettings(settings.readerSettings.first().copy(aiBaseUrl = url, aiApiKey = System.getProperty("ai.key", "")))
            }
        }
        // Falls back to an explicit MAIN/LAUNCHER intent for the package when the package manager
        // resolves none.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            val until = System.currentTimeMillis() + 10_000
            // Each round runs the main thread's queued tasks, then sleeps 100 ms so background
            // work can post more. The loop stops on a case-insensitive "Demo Book" match or after
            // 10 s, at most about 100 rounds. Timing out does not fail here; the assertion below
            // does.
            do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } while (System.currentTimeMillis() < until && !screenShows(scenario, "Demo Book") )
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val texts = mutableListOf<String>()
                collectTexts(root, texts)
                println("=== ${activity.javaClass.name} ===")
                texts.forEach { println("  text: $it") }
                // GraphicsMode NATIVE makes draw() paint real pixels, so the PNG shows the screen
                // rather than a blank bitmap.
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                // -Dscreenshot.out overrides the path, which is relative to the working directory.
                val out = File(System.getProperty("screenshot.out", "target/screenshots/launch.png"))
                // PNG is lossless, so the quality argument of 100 has no effect.
                out.parentFile?.mkdirs(); out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  screenshot ${bmp.width}x${bmp.height}: ${out.absolutePath}")
            }
            // The check comes after the dump, so the texts and screenshot exist even when it
            // fails.
            assertTrue("the shelf with the demo book did not show", screenShows(scenario, "A Small Demo Book"))
        }
    }

    /**
     * onActivity runs the block on the main thread before returning, so found is set when it is
     * read.
     */
    private fun screenShows(scenario: ActivityScenario<Activity>, text: String): Boolean {
        var found = false
        scenario.onActivity { a -> val t = mutableListOf<String>(); collectTexts(a.window.decorView, t); found = t.any { it.contains(text, true) } }
        return found
    }

    private fun collectTexts(v: View, out: MutableList<String>) {
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        // A Compose host is also a ViewGroup, so both its semantics texts and any child Android
        // views are collected. The unmerged tree lists each Text node by itself rather than merged
        // into its parent.
        if (v is ViewRootForTest) collectSemantics(v.semanticsOwner.unmergedRootSemanticsNode, out)
        if (v is ViewGroup) for (i in 0 until v.childCount) collectTexts(v.getChildAt(i), out)
    }

    private fun collectSemantics(n: SemanticsNode, out: MutableList<String>) {
        // Text holds a list of strings, and each adds its own entry.
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { collectSemantics(it, out) }
    }
}
