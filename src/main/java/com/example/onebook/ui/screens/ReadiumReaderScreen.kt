/*
 * Shows a book chapter in a WebView and keeps the page in step with ReaderViewModel. The view
 * model's chapter path drives loadUrl. Each finished load stamps a token, and that token, together
 * with the reader state flows, re-runs a script injection built by ReaderInjector. The injection
 * also carries a pending progress restore until that restore's chapter is shown. Progress is read
 * back from the page by script on pause, stop and disposal, while taps and selections reach the
 * view model through the "Android" bridge and AI lookups leave through an intercepted request
 * path. An EPUB file that exists on disk is handed to ReadiumEpubActivity and this screen is left
 * at once.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.ui.readium.ReadiumEpubActivity
import com.example.onebook.ui.viewmodel.ReaderViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val TAG = "ReadiumReaderScreen"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadiumReaderScreen(
    bookId: Long,
    readerViewModel: ReaderViewModel,
    onBackClick: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Set only by the factory and updater below; effects keyed on its value start their work once
    // the WebView exists.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Stays 0 until the first onPageFinished, which the injection effect uses as its "no page yet"
    // signal.
    val pageLoadToken = remember { mutableStateOf(0L) }
    var savedVocabularyItem by remember { mutableStateOf<Vocabulary?>(null) }
    var showSavedVocabularySheet by remember { mutableStateOf(false) }
    // Holds a restore from the view model until a chapter with the same path has been injected; a
    // restore for another chapter waits here.
    var pendingRestore by remember { mutableStateOf<ReadingProgress?>(null) }

    val chapters by readerViewModel.chapters.collectAsState()
    val currentChapterIndex by readerViewModel.currentChapterIndex.collectAsState()
    val currentChapterPath by readerViewModel.currentChapterPath.collectAsState()
    val readerSettings by readerViewModel.readerSettings.collectAsState()
    val wordAnalysisState by readerViewModel.wordAnalysisState.collectAsState()
    val chapterVocabularies by readerViewModel.chapterVocabularies.collectAsState()
    val chapterIntensiveReadings by readerViewModel.chapterIntensiveReadings.collectAsState()
    val currentBookFilePath by readerViewModel.currentBookFilePath.collectAsState()

    LaunchedEffect(Unit) {
        // The event is a pair whose first element is the saved Vocabulary shown in the sheet
        // below.
        readerViewModel.showSavedVocabularyEvent.collectLatest { event ->
            savedVocabularyItem = event.first
            showSavedVocabularySheet = true
        }
    }

    LaunchedEffect(Unit) {
        readerViewModel.restoreProgressEvent.collectLatest { progress ->
            pendingRestore = progress
        }
    }

    // Keyed on the WebView, so a new WebView yields a new lambda, and the DisposableEffect keyed
    // on it re-registers its observer, saving once more in the old onDispose.
    val saveProgress: () -> Unit = remember(webViewRef.value) {
        {
            if (webViewRef.value != null) {
                webViewRef.value?.evaluateJavascript(
                    ReaderJsScripts.getSaveProgressJs()
                ) { result ->
                    // The view model parses the script's percent and locator; an unparseable
                    // result is dropped and nothing is saved.
                    readerViewModel.saveScrollProgress(result)
                }
            }
        }
    }

    DisposableEffect(lifecycleOwner, saveProgress) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Both events save, so leaving the app usually runs the progress script twice; the
                // later result simply follows the earlier one.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> saveProgress()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // On leaving the screen the page progress is requested before the view model is told to
        // persist at once; evaluateJavascript answers later, so that answer arrives after the
        // immediate save call.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            saveProgress()
            readerViewModel.saveReadingProgressImmediately()
        }
    }

    // EPUB files are opened in the Readium activity instead of this screen
    LaunchedEffect(currentBookFilePath) {
        val filePath = currentBookFilePath ?: return@LaunchedEffect
        // The extension check ignores case, so "Book.EPUB" matches; a path that ends in .epub but
        // has no file on disk stays in this WebView reader.
        if (filePath.lowercase().endsWith(".epub") && File(filePath).exists()) {
            ReadiumEpubActivity.start(context, filePath, bookId)
            // Pops this screen so that going back from the Readium activity does not land on an
            // empty WebView reader.
            onBackClick()
        }
    }

    val totalChapters = chapters.size
    val hasPrev = currentChapterIndex > 0
    // With 12 chapters, index 11 gives 11 < 11, which is false, so "next" is disabled on the last
    // chapter; with no chapters both flags are false.
    val hasNext = currentChapterIndex < chapters.size - 1 && totalChapters > 0

    LaunchedEffect(currentChapterPath, webViewRef.value) {
        val path = currentChapterPath
        val webView = webViewRef.value
        if (path != null && webView != null) {
            val url = "http://localhost:8080/local$path"
            Log.d(TAG, "Loading URL: $url")
            webView.loadUrl(url)
        }
    }

    // Re-injects the reader scripts after each page load or change of reader state
    LaunchedEffect(
        pageLoadToken.value,
        readerSettings,
        wordAnalysisState,
        chapterVocabularies,
        chapterIntensiveReadings,
        currentChapterPath,
        webViewRef.value
    ) {
        val webView = webViewRef.value ?: return@LaunchedEffect
        // Before the first onPageFinished no chapter page is loaded, so a state change alone does
        // not inject anything.
        if (pageLoadToken.value == 0L) return@LaunchedEffect
        
        // pendingRestore is read here but is not an effect key, so a new restore event alone does
        // not re-inject; it rides along with the next load or state change.
        val composite = ReaderInjector.buildCompositeJs(
            readerSettingsState = readerSettings,
            density = density,
            chapterVocabularies = chapterVocabularies,
            wordAnalysisState = wordAnalysisState,
            chapterIntensiveReadings = chapterIntensiveReadings,
            currentChapterPath = currentChapterPath,
            pendingRestore = pendingRestore,
            useReadiumSafeCss = true
        )
        
        // Captured before injection, so only a restore whose chapter path equals the shown one is
        // cleared; a mismatched restore is kept for its own chapter.
        val hasRestore = pendingRestore != null && pendingRestore?.chapterPath == currentChapterPath
        // Clearing pendingRestore in the callback makes later rebuilds, such as after a settings
        // change, pass null and not jump back to the saved position.
        ReaderInjector.injectInto(webView, composite) {
            if (hasRestore) {
                pendingRestore = null
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { ReaderTitle(totalChapters = totalChapters, currentChapterIndex = currentChapterIndex) },
                navigationIcon = { BackNavigationIcon(onBackClick = onBackClick) },
                actions = { SettingsActions(onNavigateToSettings = onNavigateToSettings) }
            )
        },
        bottomBar = {
            if (totalChapters > 0) {
                // The bar exists only when chapters are known, so ChapterNavigation never shows "1
                // / 0".
                Surface(tonalElevation = 2.dp) {
                    ChapterNavigation(
                        hasPrev = hasPrev,
                        totalChapters = totalChapters,
                        hasNext = hasNext,
                        readerViewModel = readerViewModel,
                        currentChapterIndex = currentChapterIndex
                    )
                }
            }
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The factory runs once per WebView; the updater runs on recomposition and keeps
            // webViewRef on the shown instance.
            AndroidView(
                factory = webViewFactory(
                    pageLoadToken = pageLoadToken,
                    readerViewModel = readerViewModel,
                    scope = scope,
                    webViewRef = webViewRef
                ),
                modifier = Modifier.fillMaxSize(),
                update = webViewUpdater(webViewRef = webViewRef)
            )
        }
    }

    // This null check is what the !! inside the sheet relies on; both dismiss paths clear the flag
    // and the item together.
    if (showSavedVocabularySheet && savedVocabularyItem != null) {
        // skipPartiallyExpanded opens the sheet straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showSavedVocabularySheet = false
                savedVocabularyItem = null
            },
            sheetState = sheetState
        ) {
            SavedVocabularySheet(
                vocabulary = savedVocabularyItem!!,
                onDismiss = {
                    showSavedVocabularySheet = false
                    savedVocabularyItem = null
                }
            )
        }
    }
}

/** Top bar title: the current chapter of the book, e.g. "第 2 / 12 章"; empty without chapters. */
@Composable
private fun ReaderTitle(totalChapters: Int, currentChapterIndex: Int) {
    Text(if (totalChapters > 0) "第 ${currentChapterIndex + 1} / $totalChapters 章" else "")
}

@Composable
private fun BackNavigationIcon(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
}

@Composable
private fun SettingsActions(onNavigateToSettings: () -> Unit) {
    IconButton(onClick = onNavigateToSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
}

/** Previous and next chapter around the chapter position; each loads through the view model. */
@Composable
private fun ChapterNavigation(
    hasPrev: Boolean,
    totalChapters: Int,
    hasNext: Boolean,
    readerViewModel: ReaderViewModel,
    currentChapterIndex: Int
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Buttons only call the view model; the new chapter path then flows back through
        // currentChapterPath and triggers loadUrl.
        TextButton(onClick = readerViewModel::loadPreviousChapter, enabled = hasPrev) { Text("上一章") }
        Text("${currentChapterIndex + 1} / $totalChapters", modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
        TextButton(onClick = readerViewModel::loadNextChapter, enabled = hasNext) { Text("下一章") }
    }
}

/**
 * Builds the reader WebView: each finished page load stamps pageLoadToken, so the reader scripts
 * are injected again, and the page's "Android" bridge reaches the view model on the UI thread
 * through scope (bridge calls come on a background thread).
 */
private fun webViewFactory(
    pageLoadToken: MutableState<Long>,
    readerViewModel: ReaderViewModel,
    scope: CoroutineScope,
    webViewRef: MutableState<WebView?>
): (Context) -> WebView = { context ->
    WebView(context).apply {
        // Scripts must be enabled for the injected reader code and the "Android" bridge; DOM
        // storage is on for the page's own scripts.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // A wall-clock stamp differs on each load, even a reload of the same URL, so the
                // injection effect keyed on it re-runs every time.
                pageLoadToken.value = System.currentTimeMillis()
            }

            // The page's AI lookup (ReaderJsScripts.AI_LOOKUP_PATH) is sent from here with the API
            // key, which the page never holds; the endpoint's status and reply go back to the page.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Any other path returns null, and the WebView loads it normally.
                if (request.url.path != ReaderJsScripts.AI_LOOKUP_PATH) return null
                val service = readerViewModel.siliconFlowService
                // The JSON body arrives as the "body" query parameter; when it is missing, an
                // empty string is posted instead.
                val call = Request.Builder().url(service.chatUrl).addHeader("Authorization", "Bearer ${service.apiKey}")
                    .post(request.url.getQueryParameter("body").orEmpty().toRequestBody("application/json".toMediaType())).build()
                // execute() blocks, which WebView allows here because shouldInterceptRequest runs
                // off the UI thread; a thrown failure becomes a 502 response with no body.
                val response = runCatching { service.client.newCall(call).execute() }
                    .getOrElse { return WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", emptyMap(), null) }
                // The upstream code and body pass through unchanged; a blank reason phrase, as
                // HTTP/2 gives, is replaced with "OK" because WebResourceResponse rejects an empty
                // one.
                return WebResourceResponse("application/json", "utf-8", response.code, response.message.ifBlank { "OK" },
                    emptyMap(), response.body?.byteStream())
            }
        }
        // The page sees this object as window.Android, and only the methods marked
        // @JavascriptInterface can be called from script.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun onWordClicked(word: String, sentence: String, lookupId: String) {
                scope.launch { readerViewModel.onWordSelected(word, sentence, lookupId) }
            }
            @JavascriptInterface
            fun onPhraseClicked(phrase: String) {
                scope.launch { readerViewModel.onPhraseSelected(phrase) }
            }
            @JavascriptInterface
            fun onContentClicked() {
                // A tap on page content toggles the reader controls in the view model.
                scope.launch { readerViewModel.toggleControls() }
            }
            @JavascriptInterface
            fun onSentenceSelected(text: String, context: String) {
                scope.launch { readerViewModel.onSentenceSelected(text, context) }
            }
        }, "Android")
        // Publishing the instance here starts the loadUrl and injection effects keyed on
        // webViewRef.value.
        webViewRef.value = this
    }
}

/** Keeps webViewRef on the WebView that AndroidView shows. */
private fun webViewUpdater(webViewRef: MutableState<WebView?>): (WebView) -> Unit = { webView ->
    if (webViewRef.value !== webView) webViewRef.value = webView
}
