/*
 * Robolectric tests that drive the app's reader route inside MainActivity, using the demo book and
 * a generated three-chapter EPUB. They play the page's side by calling the WebView client and the
 * "Android" bridge directly. Two shadows keep every print job and every evaluated script in
 * companion lists, which tests search and tearDown clears along with the settings store. The usual
 * order is import, which waits for a book and its chapters, then open, which navigates the app's
 * NavHost and returns that entry's ReaderViewModel, then finishPage, which completes one chapter's
 * load and style injection. Main-clock auto-advance is off from the first open, and tests wait on
 * conditions through advanceUntil.
 */
package com.example.onebook.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.speech.tts.TextToSpeech
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.ValueCallback
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.AiStandIn
import com.example.onebook.MainActivity
import com.example.onebook.advanceUntil
import com.example.onebook.closeApp
import com.example.onebook.webView
import com.example.onebook.webRequest
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.PageTurnMode
import com.example.onebook.data.model.ReaderFontFamily
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.ReaderTheme
import com.example.onebook.data.model.TextAlignment
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.playback.PlaybackForegroundService
import com.example.onebook.showAppNavHost
import com.example.onebook.ui.screens.ReaderJsBridge
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import com.example.onebook.ui.viewmodel.ReaderViewModel
import com.gallelio.model.locators.ReadLocator
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

/** Robolectric has no print service: this records what is handed to PrintManager.print. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Records the job name and adapter instead of printing, and returns no PrintJob; the export
     * test inspects the recorded pair.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name to adapter }

    /**
     * Shared by every instance and every test in the process, so tearDown clears it.
     */
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter?>>() }
}

/** Keeps every script the reader evaluates: the shadow keeps only the last, and a later injection can replace it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before calling super, so the shadow's own lastEvaluatedJavascript and callback,
        // which lastJs and finishPage read, are still set.
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    /**
     * Lives across tests like the print jobs; tests also clear it themselves to look only at
     * scripts evaluated after a given step.
     */
    companion object { val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>() }
}

/** The app's reader route on imported books; the page's part is played by calling its "Android" bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi", shadows = [RecordingPrintManager::class, RecordingWebView::class])
class ReaderScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = DatabaseModule.provideAppDatabase(context)
    private val settings = SettingsRepository(context)
    private lateinit var nav: NavHostController

    @After
    fun tearDown() {
        compose.activity.closeApp()
        // The recorded lists and the settings store outlive this test, so each is cleared for the
        // next one.
        RecordingPrintManager.jobs.clear()
        RecordingWebView.scripts.clear()
        runBlocking { getDataStore(context).edit { it.clear() } }
    }

    private fun waitFor(what: String, cond: () -> Boolean) = compose.advanceUntil(what, cond)

    /**
     * Matches substrings over all nodes, so text inside a longer label counts and several matches
     * are fine, unlike click and tap, which need exactly one node.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** The app's start imports the demo book; with a file, the shelf imports that EPUB too. Gives the book's id. */
    private fun import(title: String, epub: File? = null): Long {
        // Waits for the app's start-up import first, so the demo book is present in every test
        // that calls import.
        waitFor("the demo book") { runBlocking { db.bookDao().getBookCount() } > 0 }
        // Goes through the activity-scoped BookshelfViewModel, the same import path the shelf
        // uses.
        epub?.let { ViewModelProvider(compose.activity)[BookshelfViewModel::class.java].importBook(Uri.fromFile(it), "application/epub+zip") }
        var id = 0L
        // Id 0 means the book is not stored yet. The wait also needs the book's chapters, so
        // callers can read chapter paths at once.
        waitFor(title) {
            id = runBlocking { db.bookDao().getAllBooks().first() }.find { it.title == title }?.id ?: 0L
            id > 0 && runBlocking { db.chapterDao().getChaptersByBookId(id) }.isNotEmpty()
        }
        return id
    }

    /**
     * A three-chapter EPUB whose container names content.opf, with a manifest and spine that list
     * c1 to c3 in order. Each chapter is one paragraph with id p1 to p3 holding two sentences, and
     * the second sentence is the same in all three.
     */
    private fun harbourEpub() = File(context.cacheDir, "harbour.epub").apply {
        ZipOutputStream(outputStream()).use { zip ->
            fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="content.opf"/></rootfiles></container>""")
            put("content.opf", "<package><metadata><title>Harbour Days</title></metadata><manifest>" +
                (1..3).joinToString("") { """<item id="c$it" href="c$it.xhtml"/>""" } + "</manifest><spine>" +
                (1..3).joinToString("") { """<itemref idref="c$it"/>""" } + "</spine></package>")
            (1..3).forEach { put("c$it.xhtml", """<html><body><p id="p$it">The harbour was quiet on day $it. The captain read an old map.</p></body></html>""") }
        }
    }

    /** Opens a reader route of the app's OneBookNavHost, leaving the open one; gives the route's ReaderViewModel. */
    private fun open(route: String): ReaderViewModel {
        // The first call shows the app's NavHost; later calls leave the open reader first.
        if (!::nav.isInitialized) {
            nav = compose.showAppNavHost()
            compose.mainClock.autoAdvance = false // the loading spinner never idles
        } else {
            compose.runOnIdle { nav.popBackStack() }
            // Waiting for the old WebView to go keeps the next wait from matching the previous
            // reader's view.
            waitFor("the reader to close") { webView() == null }
        }
        compose.runOnIdle { nav.navigate(route) }
        waitFor("the reader") { webView() != null }
        // NavHost resumes the entry once its enter transition ends
        waitFor("the route to settle") { nav.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED }
        // ViewModelProvider on the back stack entry gives the ReaderViewModel stored for that
        // entry, not one scoped to the activity.
        return ViewModelProvider(nav.currentBackStackEntry!!)[ReaderViewModel::class.java]
    }

    private fun webView() = compose.activity.webView()

    /**
     * orEmpty gives an empty string before any script has run, so contains checks simply fail and
     * the wait goes on.
     */
    private fun lastJs() = shadowOf(webView()).lastEvaluatedJavascript.orEmpty()
    /**
     * The object added under the name "Android"; tests call its methods the way the page's script
     * would.
     */
    private fun bridge() = shadowOf(webView()).getJavascriptInterface("Android") as ReaderJsBridge

    /** The WebView's part once the chapter URL is loaded: the page finishes and the injected script runs. */
    private fun finishPage(url: String): String {
        val view = webView()!!
        waitFor(url) { shadowOf(view).lastLoadedUrl == url }
        // The shadow fires no page events, so onPageFinished is called by hand, and the reader
        // injects its style script in response.
        shadowOf(view).webViewClient.onPageFinished(view, url)
        waitFor("the injection") { lastJs().contains("onebook-style-override") }
        // Nothing runs the script, so its callback is answered with "null", which is what a script
        // with no value reports. The injection text is returned for callers to inspect.
        return lastJs().also { shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("null") }
    }

    /**
     * Chapter files are served over HTTP on localhost, with a chapter's filePath appended under
     * /local.
     */
    private fun url(path: String) = "http://localhost:8080/local$path"
    private fun urls(bookId: Long) = runBlocking { db.chapterDao().getChaptersByBookId(bookId) }.map { url(it.filePath) }

    /** The demo book open at its first chapter, which has SMIL audio. */
    private fun openDemo(): ReaderViewModel {
        val bookId = import("A Small Demo Book")
        // Finishing the first chapter's page leaves the reader ready, with its injection done.
        return open("reader/$bookId").also { finishPage(urls(bookId)[0]) }
    }

    private fun useSettings(change: (ReaderSettings) -> ReaderSettings) = runBlocking {
        // Reads, changes and writes back, so successive calls build on each other's changes.
        settings.updateSettings(change(settings.readerSettings.first()))
    }

    /**
     * Only the key varies between calls, so calling again with another key switches just the key.
     */
    private fun useAi(key: String) = useSettings { it.copy(aiApiKey = key, aiBaseUrl = AiStandIn.baseUrl, aiSelectedModels = listOf("stand-in")) }

    @Test
    fun progressSavedByGalleLioOrTheReaderIsRestored_chaptersFromTheBookServer_tocAndChapterButtons_targetSentenceKeepsIt() {
        val bookId = import("Harbour Days", harbourEpub())
        val paths = runBlocking { db.chapterDao().getChaptersByBookId(bookId) }.map { it.filePath }
        // GalleLio saves the chapter's path inside the EPUB: the reader opens the book's chapter 2 at its position
        runBlocking { db.readingProgressDao().saveProgress(ReadingProgress(bookId = bookId, chapterPath = "c2.xhtml", chapterIndex = 1,
            scrollPercentage = 0.3f, locatorJson = ReadLocator("$bookId", "c2.xhtml", 0.3).toJson())) }
        open("reader/$bookId")
        // chapterIndex 1 is the second chapter, so the page loaded is paths[1], not the first.
        finishPage(url(paths[1]))
        // The restore script carries the saved 0.3 as its percent.
        assertTrue(RecordingWebView.scripts.any { (js, _) -> js.contains("var percent = 0.3;") })
        tap("Prev Chapter")
        waitFor("chapter 1") { shadowOf(webView()).lastLoadedUrl == url(paths[0]) }
        // The book server really answers: reading the URL returns chapter 1's text from the EPUB.
        assertTrue(URL(url(paths[0])).readText().contains("quiet on day 1"))
        tap("Next Chapter")
        waitFor("chapter 2") { shadowOf(webView()).lastLoadedUrl == url(paths[1]) }
        tap("TOC")
        waitFor("the TOC") { shown("Chapter 3") }
        click("Chapter 3")
        // Each of these loads is finished, so its injection runs and the following tap acts on a
        // settled reader.
        finishPage(url(paths[2]))
        tap("Prev Chapter")
        finishPage(url(paths[1]))

        // going to the background saves what the page's progress script reports
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // The progress script is recognised by a marker it contains; lastOrNull takes the latest
        // one.
        fun progressScript() = RecordingWebView.scripts.lastOrNull { it.first.contains("Simple XPath generator") }
        waitFor("the progress script") { progressScript() != null }
        // evaluateJavascript hands back JSON-encoded results, so the object text is quoted as a
        // JSON string, the way a script returning a string reports it. Percent 0.5 and the p2
        // locator are the values to be saved.
        progressScript()!!.second!!.onReceiveValue(JSONObject.quote("""{"percent":0.5,"locator":{"xpath":"//*[@id=\"p2\"]"}}"""))
        // The saved percentage also reaches the book row.
        waitFor("the saved progress") { runBlocking { db.bookDao().getBookById(bookId) }?.readingProgress == 0.5f }
        // Resumed again so the later routes run in the foreground.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        // a vocabulary link: the sentence is highlighted and the saved position stays
        val sentence = "The captain read an old map."
        // Uri.encode escapes the path's slashes and the sentence's spaces for the route's query.
        open("reader/$bookId?chapterPath=${Uri.encode(paths[0])}&targetSentence=${Uri.encode(sentence)}&preventUpdateProgress=true")
        finishPage(url(paths[0]))
        waitFor("the highlight") { lastJs().contains("target-highlight") && lastJs().contains(sentence) }
        // Cleared so the check below sees only scripts evaluated during this pause and resume.
        RecordingWebView.scripts.clear()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // With preventUpdateProgress the pause does not ask the page for its progress.
        assertNull(progressScript())

        RecordingWebView.scripts.clear()
        open("reader/$bookId")
        finishPage(url(paths[1]))
        // Reopened without the link, the reader restores the 0.5 and p2 position saved earlier, so
        // the vocabulary visit left it unchanged.
        assertTrue(RecordingWebView.scripts.any { (js, _) -> js.contains("var percent = 0.5;") && js.contains("""@id=\"p2\"""") })
    }

    @Test
    fun settingsChosenInTheDrawerAreSavedAndInjectedIntoThePage() {
        val vm = openDemo()
        tap("Settings")
        waitFor("the drawer") { shown("阅读设置") }
        // The settings the eleven drawer choices below should add up to, with every other field at
        // its default.
        val expected = ReaderSettings(fontFamily = ReaderFontFamily.SERIF, fontSize = 150, lineHeight = 2.5f, sideMargin = 36,
            theme = ReaderTheme.SEPIA, pageTurnMode = PageTurnMode.PAGINATION, textAlignment = TextAlignment.JUSTIFY,
            annotationSpacing = 140, wordAnnotationsMode = 2, cefrLevel = "B1", aiDefinitionLanguage = "English")
        // each choice is saved before the next one copies the settings
        listOf("衬线", "150%", "2.5", "36px", "护眼", "翻页", "两边对齐", "140%", "高亮+释义", "B1", "English").forEach { label ->
            val before = vm.readerSettings.value
            compose.mainClock.autoAdvance = true // the drawer scrolls to the choice
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.mainClock.autoAdvance = false
            // Comparing with the value from before the click shows that this choice has been taken
            // in.
            waitFor(label) { vm.readerSettings.value != before }
        }
        // All choices are persisted, not only held in the view model.
        assertEquals(expected, runBlocking { settings.readerSettings.first() })
        // Waits for an injection made after the last change; the other values are then checked in
        // that same script.
        waitFor("the new settings on the page") { lastJs().contains("window.pageTurnMode = 'PAGINATION'") }
        listOf("font-family: \"serif\"", "font-size: 600%", "line-height: 2.5", "padding-left: 36px", "text-align: justify",
            "background-color: #F4ECD8", "window.aiDefinitionLanguage = 'English'").forEach { assertTrue(it, lastJs().contains(it)) }
    }

    @Test
    fun chapterWordsAreHighlightedWithTheirLevelsFromWordLevelsLessSavedWords_savedPhrasesJoinTheChapterVocabulary() {
        // Set before import and open, so the first CEFR script uses level A2 and mode 1.
        useSettings { it.copy(cefrLevel = "A2", wordAnnotationsMode = 1) }
        val bookId = import("A Small Demo Book")
        val path = runBlocking { db.chapterDao().getChaptersByBookId(bookId) }[0].filePath
        runBlocking {
            // library is saved for this chapter, so it is expected to be left out of the level
            // map.
            db.vocabularyDao().insertVocabulary(Vocabulary(word = "library", partOfSpeech = null, definitionCn = null, definitionEn = null,
                contextSentence = null, difficulty = null, category = null, sourceBookId = bookId, sourceChapterPath = path))
            // The phrase, saved with B1, is expected in the map with that level.
            db.phraseDao().insertPhrase(Phrase(phrase = "a small town", partOfSpeech = null, definitionCn = null, definitionEn = null,
                contextSentence = null, difficulty = "B1", category = null, sourceBookId = bookId, sourceChapterPath = path))
        }
        val vm = open("reader/$bookId").also { finishPage(url(path)) }
        // The CEFR script is recognised by its targetLevel variable; also waiting for the phrase
        // means the saved vocabulary has been merged in.
        waitFor("the CEFR script") { lastJs().contains("var targetLevel") && lastJs().contains("a small town") }
        val script = lastJs()
        assertTrue(script.contains("var targetLevel = 'A2';") && script.contains("var mode = 1;"))
        // The map is the JSON object between "var map = " and the next semicolon followed by a
        // newline.
        val map = JSONObject(script.substringAfter("var map = ").substringBefore(";\n"))
        val levels = runBlocking { db.wordLevelDao().getWordLevels(listOf("library", "quiet", "windows", "morning", "town")) }
        // At least two of the five words must have levels, library among them, or the loop below
        // would check nothing beyond library's absence.
        assertTrue(levels.size > 1 && levels.any { it.word == "library" })
        levels.filter { it.word != "library" }
            .forEach { assertEquals(it.word, Regex("[A-C][1-2]").find(it.cefrLevel!!.uppercase())!!.value, map.getJSONObject(it.word).getString("cefrLevel")) }
        assertFalse(map.has("library"))
        assertEquals("B1", map.getJSONObject("a small town").getString("cefrLevel"))
        waitFor("the chapter vocabulary") { vm.chapterVocabularies.value.size == 2 }
        // The chapter vocabulary lists the saved word before the saved phrase, and isPhrase tells
        // them apart.
        assertEquals(listOf("library" to false, "a small town" to true), vm.chapterVocabularies.value.map { it.word to it.isPhrase })
    }

    @Test
    fun tappedWordIsSpokenDefinedAndCollected_savedOneShowsItsSheetAndIsRemoved_aiErrorShowsTheToast() {
        useAi("key")
        val vm = openDemo()
        val sentence = "Every morning she walks to the old library to read a book."
        // lookup-1 is the request id the page passes, and the popup script must answer with that
        // id.
        bridge().onWordClicked("library", sentence, "lookup-1")
        // The tapped word itself is spoken aloud.
        assertEquals("library", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        waitFor("the definition popup") { lastJs().contains("\"lookup-1\"") && lastJs().contains("[zh] library") }
        val vocabulary = db.vocabularyDao()
        // A looked-up word is collected automatically, with the tapped sentence as its context.
        waitFor("the collected word") { runBlocking { vocabulary.getVocabularyByWord("library") } != null }
        assertEquals(sentence, runBlocking { vocabulary.getVocabularyByWord("library") }!!.contextSentence)

        // Tapped again with the vocab-db-1 id, the word opens its saved sheet instead of a new
        // popup.
        bridge().onWordClicked("library", sentence, "vocab-db-1")
        waitFor("the saved word's sheet") { shown("原文语境") && shown("[zh] library") }
        // Tapping the saved word's popup offers removal, and confirming deletes its row.
        bridge().onPopupClicked("vocab-db-1", "library")
        waitFor("the remove dialog") { shown("取消收藏？") }
        click("是的")
        waitFor("the removed word") { runBlocking { vocabulary.getVocabularyByWord("library") } == null }

        useAi("wrong")
        // The view model must see the new key before the tap, or the lookup would still use the
        // old one.
        waitFor("the wrong key") { vm.readerSettings.value.aiApiKey == "wrong" }
        bridge().onWordClicked("harbour", sentence, "lookup-2")
        waitFor("the AI error toast") { shown("请求AI失败，请确定你的配置可用") }
        // After the failure the app moves to the profile's AI settings route.
        waitFor("the AI settings") { nav.currentDestination?.route == "profile/settings" }
    }

    @Test
    fun aSelectedSentenceIsAnalysedSavedAndGetsNotesAddedEditedDeleted() {
        useAi("key")
        val bookId = import("Harbour Days", harbourEpub())
        val vm = open("reader/$bookId")
        finishPage(urls(bookId)[0])
        compose.mainClock.autoAdvance = true // no spinner now: sheets and dialogs may animate
        val sentence = "The harbour was quiet on day 1."
        bridge().onSentenceSelected(sentence, "")
        waitFor("the sheet") { shown("AI 精读分析") }
        click("AI 精读分析")
        // Both the translation and the sentence's line in the analysis must appear.
        waitFor("the analysis") { shown("[zh] $sentence") && shown("▸ $sentence") }
        click("收藏精读")
        val dao = db.intensiveReadingDao()
        // Saving stores the reading, stores a phrase with the analysis's translation, and marks
        // the sentence on the page.
        waitFor("the saved reading") { runBlocking { dao.getReadingsByText(sentence) }.isNotEmpty() }
        waitFor("the phrase") { runBlocking { db.phraseDao().getPhrase(sentence) }?.definitionCn == "[zh] $sentence" }
        waitFor("the mark on the page") { lastJs().contains("onebook-style-override") && lastJs().contains(sentence) }
        // single() also asserts that the reading was saved once.
        fun notes() = runBlocking { dao.getReadingsByText(sentence) }.single().notesJson

        // (the note dialog's text field never lets Robolectric's Compose idle: its actions are called as the sheet calls them)
        vm.addNoteToCurrentReading("Quiet means calm.")
        waitFor("the note") { shown("Quiet means calm.") && notes().contains("Quiet means calm.") }
        // Notes are a JSON array, and the first note's id selects the one to edit.
        vm.updateNoteInCurrentReading(JSONArray(notes()).getJSONObject(0).getString("id"), "Quiet: calm, still.")
        waitFor("the edited note") { notes().contains("Quiet: calm, still.") && shown("Quiet: calm, still.") }
        tap("删除笔记")
        // Deleting the only note leaves an empty JSON array.
        waitFor("the deleted note") { notes() == "[]" }
    }

    @Test
    fun smilAudioPlaysAndPausesWithTheService_ttsReadsTheNextSentenceInImmersiveMode() {
        val vm = openDemo()
        // the view model speaks with its own engine, which the screen does not use
        val vmTts = ReaderViewModel::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(vm) as TextToSpeech
        // The demo's first chapter has SMIL audio.
        waitFor("the chapter's audio") { vm.isAudioAvailable.value }
        // Robolectric records the services started and stopped on the application.
        val services = shadowOf(context as Application)
        tap("Play")
        // Playback must highlight c1s1, show Pause and start PlaybackForegroundService;
        // peekNextStartedService leaves that intent queued.
        waitFor("playback") { vm.highlightedTextId.value == "c1s1" && compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() && services.peekNextStartedService()?.component?.className == PlaybackForegroundService::class.java.name }
        tap("Pause")
        // nextStoppedService consumes the stop record of the same service.
        waitFor("the pause") { !vm.isPlaying.value && services.nextStoppedService?.component?.className == PlaybackForegroundService::class.java.name }
        tap("Next Sentence")
        tap("Play")
        // Stepping one sentence on while paused makes playback resume at c1s2.
        waitFor("the next sentence") { vm.highlightedTextId.value == "c1s2" && compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        tap("Pause")
        waitFor("the second pause") { !vm.isPlaying.value }

        // chapter 2 has no audio: immersive mode reads it with TTS, sentence after sentence
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // The shadow engine is given US English and told it initialised, as a real engine would
        // report.
        shadowOf(vmTts).onInitListener.onInit(TextToSpeech.SUCCESS)
        tap("Next Chapter")
        // More than one sentence is needed for the sentence-after-sentence check.
        waitFor("chapter 2 without audio") { !vm.isAudioAvailable.value && vm.immersiveSentences.value.size > 1 }
        val sentences = vm.immersiveSentences.value
        tap("Immersive Mode")
        waitFor("immersive mode") { shown(sentences[0]) }
        // a sentence that fits keeps its 32sp (a size that shrinks is laid out again on the next frame)
        compose.mainClock.advanceTimeBy(1_000)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult adds the text's current layout to the list.
        compose.onNodeWithText(sentences[0]).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(32.sp, layouts.single().layoutInput.style.fontSize)
        tap("Play/Pause")
        // each finished utterance starts the next sentence; after the last one playing stops
        waitFor("the chapter read out") { !vm.isPlaying.value && shadowOf(vmTts).spokenTextList.size == sentences.size }
        // The spoken texts equal the sentences in order, one utterance each.
        assertEquals(sentences, shadowOf(vmTts).spokenTextList)
        waitFor("the last sentence shown") { shown(sentences.last()) }
    }

    @Test
    fun aChapterThatFailedToLoadShowsTheErrorUntilARetryLoadsIt() {
        openDemo()
        val view = webView()!!
        // A main-frame connection error for the loaded chapter URL, reported the way the WebView
        // would report it.
        shadowOf(view).webViewClient.onReceivedError(view, webRequest(shadowOf(view).lastLoadedUrl!!, mainFrame = true), object : WebResourceError() {
            override fun getErrorCode() = ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        waitFor("the error") { shown("Error loading book") }
        click("Retry")
        // Retry reloads the same WebView once rather than navigating.
        assertEquals(1, shadowOf(view).reloadInvocations)
        // Finishing the reloaded page is what clears the error.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        waitFor("the loaded chapter") { !shown("Error loading book") }
    }

    @Test
    fun exportPdfPrintsTheChapterWebViewThroughThePrintManager() {
        openDemo()
        tap("Export PDF")
        // the job is named after the WebView's page title (its URL under Robolectric)
        assertTrue(RecordingPrintManager.jobs.single().first.startsWith("OneBook http://localhost:8080/local/"))
        // The export prints the page already loaded, without reloading it.
        assertEquals(0, shadowOf(webView()).reloadInvocations)
    }
}
