/*
 * Unzips the EPUB into the cache, reads its spine from container.xml and the OPF, and loads one
 * chapter file at a time into a WebView. After each load a script applies CSS built from Config
 * and restores the scroll fraction. The same script reports scrolling and word taps back through
 * the Bridge JavaScript interface. The chapter's words then go to GalleLio's level and
 * saved-vocabulary listeners, whose answers return as local broadcasts checked against the chapter
 * path and wrapped in marks. Config changes arrive on EventBus, and reading time is measured from
 * onResume to onPause.
 */
package com.gallelio.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gallelio.Config
import com.gallelio.GalleLio
import com.gallelio.R
import com.gallelio.model.event.ReloadDataEvent
import com.gallelio.model.locators.ReadLocator
import com.gallelio.ui.fragment.SidebarConfigDialogFragment
import com.gallelio.util.AppUtil
import com.gallelio.util.FolioTraceLogger
import java.io.File
import java.util.zip.ZipFile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Shows the book's spine chapters one at a time in a WebView. The bar pages (a chapter ends into
 * the next), opens the sidebar and sends the selected text to intensive reading; a tap on a word
 * looks it up. Positions, session times, word-level and saved-vocabulary requests go to
 * [GalleLio]'s listeners, whose answers come back as local broadcasts and are highlighted.
 */
class FolioActivity : AppCompatActivity(), FolioActivityCallback {

    private val galleLio = GalleLio.get()
    private lateinit var webView: WebView
    private lateinit var config: Config
    private lateinit var bookDir: File
    private var spine: List<String> = emptyList()
    /**
     * An index into spine; openChapter only ever sets it to a valid index.
     */
    private var chapter = 0
    /**
     * The scroll fraction 0..1 of the current chapter, set on open and on each scroll report from
     * the page.
     */
    private var progression = 0.0
    private var bookId: String? = null
    /**
     * The elapsedRealtime value at the last onResume, used as the start of the time slice reported
     * in onPause.
     */
    private var resumedAt = 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both actions share this receiver, and the action decides which extra holds the map.
            val saved = intent.action == ACTION_SAVED_VOCABULARIES_READY
            val map = JSONObject(intent.getStringExtra(if (saved) "vocabMapJson" else "wordMapJson") ?: return)
            if (!saved) {
                // Levels answer this chapter's request only; they mark words above the chosen level.
                if (intent.getStringExtra("callbackId") != spine[chapter]) return
                // Levels are ignored when annotations are off or no level is chosen, while saved
                // words are marked in every mode.
                if (config.wordAnnotationsMode == 0 || config.cefrLevel == "None") return
                // The keys are copied first because entries are removed during the loop. Levels
                // compare as strings, which orders A1 < A2 < B1 … < C2. With cefrLevel B1, a B2
                // word stays and an A2 word is removed; a missing level reads as "" and is removed
                // too.
                map.keys().asSequence().toList().forEach { if (map.getJSONObject(it).optString("level") <= config.cefrLevel) map.remove(it) }
            }
            // Saved words get the class saved. Level words get level, plus def in definition mode,
            // where the CSS appends data-def after the word.
            highlight(map, if (saved) "saved" else if (config.wordAnnotationsMode == 2) "level def" else "level")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        if (!galleLio.screenShotEnabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.folio_activity)
        // Falls back to default settings when nothing has been saved.
        config = AppUtil.getSavedConfig(this) ?: Config()
        bookId = intent.getStringExtra(EXTRA_BOOK_ID)
        val epub = File(intent.getStringExtra(EXTRA_EPUB_PATH)!!)
        FolioTraceLogger.startSession(this, bookId, epub.nameWithoutExtension, epub.path)
        // The cache folder is named by book id, or by the file name without one; readSpine skips
        // unzipping when this folder exists.
        bookDir = File(cacheDir, "gallelio/${bookId ?: epub.nameWithoutExtension}")
        // Must come after bookDir is set, since readSpine reads and writes under it.
        spine = readSpine(epub)

        webView = findViewById(R.id.folio_web_view)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        // Exposes Bridge to page scripts as the global GalleLio, which PAGE_SCRIPT calls.
        webView.addJavascriptInterface(Bridge(), "GalleLio")
        webView.webViewClient = object : WebViewClient() {
            // Every finished load, including the reload after a direction change, restyles the
            // page and requests the word data again.
            override fun onPageFinished(view: WebView, url: String) = onChapterShown()
        }
        findViewById<View>(R.id.btn_prev)!!.setOnClickListener { page(-1) }
        findViewById<View>(R.id.btn_next)!!.setOnClickListener { page(1) }
        findViewById<View>(R.id.btn_config)!!.setOnClickListener {
            SidebarConfigDialogFragment().show(supportFragmentManager, SidebarConfigDialogFragment.LOG_TAG)
        }
        findViewById<View>(R.id.btn_intensive)!!.setOnClickListener { intensiveReading() }
        // Only the bar's color follows night mode here; the page colors come from styleScript.
        if (config.isNightMode) setNightMode() else setDayMode()

        EventBus.getDefault().register(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(ACTION_WORD_LEVELS_READY).apply {
            addAction(ACTION_SAVED_VOCABULARIES_READY)
        })
        // The saved position's chapter, matched by path, else the first one.
        val start = intent.getStringExtra(EXTRA_READ_LOCATOR)?.let { ReadLocator.fromJson(it) }
        // Matches either the full path or a path ending in "/href", so a locator holding a shorter
        // relative href still finds its chapter. With no locator or no match the index is -1.
        val index = spine.indexOfFirst { start?.href != null && (it == start.href || it.endsWith("/${start.href}")) }
        // -1 opens the first chapter at the top; the saved progression is used only when a chapter
        // matched.
        openChapter(index.coerceAtLeast(0), if (index >= 0) start!!.progression else 0.0)
    }

    /** Unzips the book (once per id) and lists its spine as paths inside the zip. */
    private fun readSpine(epub: File): List<String> {
        // Unzipping is skipped whenever the folder already exists, so each cache folder is filled
        // once.
        if (!bookDir.exists()) ZipFile(epub).use { zip ->
            zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                File(bookDir, entry.name).apply { parentFile?.mkdirs() }.outputStream().use { zip.getInputStream(entry).copyTo(it) }
            }
        }
        val container = Jsoup.parse(File(bookDir, "META-INF/container.xml").readText(), Parser.xmlParser())
        // The first rootfile element's full-path names the OPF file.
        val opfPath = container.selectFirst("rootfile")!!.attr("full-path")
        val opf = Jsoup.parse(File(bookDir, opfPath).readText(), Parser.xmlParser())
        // Manifest hrefs are relative to the OPF's folder: OEBPS/content.opf gives the base
        // "OEBPS/", and an OPF at the root gives an empty base.
        val base = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) it else "$it/" }
        val hrefs = opf.select("manifest > item").associate { it.attr("id") to it.attr("href") }
        // Spine items whose idref has no manifest entry are dropped, and the rest keep spine
        // order.
        return opf.select("spine > itemref").mapNotNull { hrefs[it.attr("idref")]?.let { href -> base + href } }
    }

    private fun openChapter(index: Int, at: Double) {
        // Out-of-range indexes do nothing, which stops paging at the first and last chapters.
        if (index !in spine.indices) return
        chapter = index
        progression = at
        FolioTraceLogger.log("openChapter $index ${spine[index]} at=$at")
        webView.loadUrl(Uri.fromFile(File(bookDir, spine[index])).toString())
        // Reported right away with the start fraction, before the page has loaded.
        reportPosition()
    }

    /** Scrolls one screen along the reading direction, or goes on to the next or previous chapter. */
    private fun page(step: Int) {
        val horizontal = config.direction == Config.Direction.HORIZONTAL
        // Each step scrolls one full WebView width or height. When no scroll is left that way, the
        // adjacent chapter opens, at its top going forward and at its end (1.0) going back.
        when {
            horizontal && webView.canScrollHorizontally(step) -> webView.scrollBy(step * webView.width, 0)
            !horizontal && webView.canScrollVertically(step) -> webView.scrollBy(0, step * webView.height)
            else -> openChapter(chapter + step, if (step > 0) 0.0 else 1.0)
        }
    }

    private fun reportPosition() {
        // spine[chapter] is the href stored in the locator, and onCreate matches it again on the
        // next open.
        galleLio.readLocatorListener?.invoke(ReadLocator(bookId, spine[chapter], progression))
    }

    /** Styles the page, restores the scroll position and asks for word levels and saved words. */
    private fun onChapterShown() {
        // The style comes first, so the scroll fraction applies to the restyled layout;
        // PROGRESSION is replaced by the Double's text.
        webView.evaluateJavascript(styleScript() + PAGE_SCRIPT.replace("PROGRESSION", progression.toString()), null)
        // Words come from the chapter file through jsoup, not from the live page. They are runs of
        // letters, apostrophes and hyphens, de-duplicated but not lowercased, so "The" and "the"
        // are both sent.
        val words = Jsoup.parse(File(bookDir, spine[chapter]), null).text()
            .split(Regex("[^A-Za-z'-]+")).filter { it.isNotEmpty() }.distinct()
        // The chapter path is the callback id that the receiver checks.
        galleLio.onGetWordLevelsListener?.invoke(words, spine[chapter])
        galleLio.onGetSavedVocabulariesListener?.onGetSavedVocabularies(spine[chapter])
    }

    private fun styleScript(): String {
        // font values 1–4 pick a family, and any other value falls back to serif.
        val family = listOf("'Andada',serif", "'Lato',sans-serif", "'Lora',serif", "'Raleway',sans-serif").getOrElse(config.font - 1) { "serif" }
        val colors = if (config.isNightMode) "background:#131313;color:#d0d0d0" else "background:#fff;color:#000"
        // Horizontal mode lays the chapter out in viewport-wide columns so it scrolls sideways.
        val columns = if (config.direction == Config.Direction.HORIZONTAL) "html{height:100vh;column-width:100vw;column-gap:0}" else ""
        // With the defaults fontSize 2, lineHeight 2 and margin 2, this gives font-size 18px,
        // line-height about 1.6 and 16px side padding.
        val css = "body{font-family:$family;font-size:${14 + 2 * config.fontSize}px;line-height:${1.2 + 0.2 * config.lineHeight};" +
            "padding:0 ${8 * config.margin}px;$colors}$columns mark{color:inherit;background:#fff3a0}mark.saved{background:#c8f0c8}" +
            "mark.def::after{content:' ' attr(data-def);font-size:.6em;color:#888}"
        // The style element with id gl-style is reused, so restyling replaces the CSS rather than
        // stacking it; JSONObject.quote escapes the CSS as a JavaScript string.
        return "(function(){var s=document.getElementById('gl-style')||document.head.appendChild(document.createElement('style'));" +
            "s.id='gl-style';s.textContent=${JSONObject.quote(css)}})();"
    }

    /** Wraps each word of the page found in the map (as written, or lowercased) in a mark. */
    private fun highlight(map: JSONObject, cls: String) = webView.evaluateJavascript(
        "(function(m){var w=document.createTreeWalker(document.body,4),a=[],n;while(n=w.nextNode())if(n.parentNode.nodeName!='MARK')a.push(n);" +
            "a.forEach(function(t){var f=document.createDocumentFragment();t.nodeValue.split(/([A-Za-z'-]+)/).forEach(function(x,i){" +
            "var e=i%2?m[x]||m[x.toLowerCase()]:null;if(typeof e!='object'||!e){f.appendChild(document.createTextNode(x));return}" +
            "var k=f.appendChild(document.createElement('mark'));k.className='$cls';k.dataset.def=e.def;k.textContent=x});t.replaceWith(f)})})($map)",
        null
    )

    /** The selected text and its paragraph go to intensive reading; nothing happens without a selection. */
    private fun intensiveReading() = webView.evaluateJavascript(
        "(function(){var s=getSelection(),t=s.toString().trim();return t?[t,s.anchorNode.parentNode.textContent]:null})()"
    ) { result ->
        val pair = runCatching { JSONArray(result) }.getOrNull() ?: return@evaluateJavascript
        // The first array item is the selection and the second is the text of the element holding
        // its start, from which the sentence is chosen.
        galleLio.onIntensiveReadingListener?.invoke(pair.getString(0), sentenceOf(pair.getString(0), pair.getString(1)))
    }

    /**
     * Splits after ".", "!" or "?" followed by whitespace and returns the first piece containing
     * the text. For example, "Hi there. Go home." with "home" gives "Go home.", and with no match
     * the whole paragraph is returned.
     */
    private fun sentenceOf(text: String, paragraph: String) =
        paragraph.split(Regex("(?<=[.!?])\\s+")).firstOrNull { text in it }?.trim() ?: paragraph.trim()

    /**
     * JavaScript calls arrive off the main thread, so each method posts its work to the UI thread.
     */
    private inner class Bridge {
        // Called from the page's onscroll handler, and every report reaches the locator listener.
        @JavascriptInterface
        fun onProgress(value: Double) = runOnUiThread { progression = value; reportPosition() }

        // Called from the page's click handler with the tapped word and the text of its parent
        // element.
        @JavascriptInterface
        fun onWordSelected(word: String, paragraph: String) = runOnUiThread {
            galleLio.onWordSelectedListener?.invoke(word, sentenceOf(word, paragraph))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloadDataEvent(event: ReloadDataEvent) {
        // Keeps the current config when the saved one cannot be read.
        config = AppUtil.getSavedConfig(this) ?: config
        // Only the CSS is reapplied and the page is not reloaded, so the scroll position stays.
        webView.evaluateJavascript(styleScript(), null)
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        // Sends the time since the last onResume; a missing or non-numeric id is sent as -1.
        galleLio.readingSessionRecorder?.invoke(bookId?.toLongOrNull() ?: -1L, SystemClock.elapsedRealtime() - resumedAt)
    }

    override fun onDestroy() {
        // Unregistered on every destroy, including rotation, matching the registration made in
        // each onCreate.
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // The close listener and the trace end run only when the activity is finishing, not on a
        // configuration change.
        if (isFinishing) {
            galleLio.onClosedListener?.invoke()
            FolioTraceLogger.endSession("closed")
        }
        super.onDestroy()
    }

    override fun getDirection(): Config.Direction = config.direction

    override fun onDirectionChange(newDirection: Config.Direction) {
        config.direction = newDirection
        // Reopens the same chapter at the same fraction so the new column layout and scroll axis
        // take effect.
        openChapter(chapter, progression)
    }

    override fun setDayMode() = findViewById<View>(R.id.folio_bar)!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

    override fun setNightMode() = findViewById<View>(R.id.folio_bar)!!.setBackgroundColor(ContextCompat.getColor(this, R.color.night))

    fun logReadingLayoutProbe(tag: String) =
        FolioTraceLogger.log("probe $tag webView=${webView.width}x${webView.height} scroll=${webView.scrollX},${webView.scrollY}")

    /** Lays the chapter's WebView out again, after the sidebar's window changed over it. */
    fun nudgeCurrentChapterWebView(tag: String) {
        FolioTraceLogger.log("nudge $tag")
        webView.requestLayout()
        webView.invalidate()
    }

    companion object {
        const val EXTRA_EPUB_PATH = "com.gallelio.extra.EPUB_PATH"
        const val EXTRA_BOOK_ID = "com.gallelio.extra.BOOK_ID"
        const val EXTRA_READ_LOCATOR = "com.gallelio.extra.READ_LOCATOR"
        /**
         * A host answers word-level and saved-vocabulary requests by sending local broadcasts with
         * exactly these action strings.
         */
        const val ACTION_WORD_LEVELS_READY = "com.gallelio.action.WORD_LEVELS_READY"
        const val ACTION_SAVED_VOCABULARIES_READY = "com.gallelio.action.SAVED_VOCABULARies_READY"

        /** Scrolls to the saved fraction, reports scrolling and looks up a tapped word. */
        private const val PAGE_SCRIPT = "(function(){var e=document.scrollingElement;" +
            "scrollTo((e.scrollWidth-innerWidth)*PROGRESSION,(e.scrollHeight-innerHeight)*PROGRESSION);" +
            "onscroll=function(){var h=e.scrollWidth-innerWidth,v=e.scrollHeight-innerHeight;GalleLio.onProgress(h>0?scrollX/h:v>0?scrollY/v:0)};" +
            "document.onclick=function(ev){var r=document.caretRangeFromPoint(ev.clientX,ev.clientY),t=r&&r.startContainer.nodeValue;if(!t)return;" +
            "var a=r.startOffset,b=a;while(a>0&&/[A-Za-z'-]/.test(t[a-1]))a--;while(b<t.length&&/[A-Za-z'-]/.test(t[b]))b++;" +
            "if(b>a)GalleLio.onWordSelected(t.slice(a,b),r.startContainer.parentNode.textContent)}})();"
    }
}
