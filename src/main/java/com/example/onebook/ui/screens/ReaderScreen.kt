/*
 * Shows a book chapter in a WebView and layers Compose controls, sheets and dialogs over it, all
 * driven by ReaderViewModel. Data flows into the page in one direction. A new chapter path loads
 * its URL, the page's load callback bumps a token, and an effect then injects one composite script
 * built from settings, vocabulary, analysis state, intensive readings and any pending scroll
 * restore. The page is revealed only when that injection completes. Scripts in the page call back
 * through the bridge registered as "Android", whose callbacks set local state that opens the
 * delete dialog or the intensive-reading sheet, while one-shot view model events push smaller
 * scripts into the page and lifecycle observers save the scroll position on pause, stop and
 * disposal.
 */
package com.example.onebook.ui.screens

import android.graphics.Color as AndroidColor
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.UserNote
import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * When targetSentence is non-empty, it is searched for and highlighted after each page load. When
 * preventUpdateProgress is true, every save made through saveProgress becomes a no-op, while
 * reading-time tracking still runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(
    readerViewModel: ReaderViewModel,
    targetSentence: String? = null,
    preventUpdateProgress: Boolean = false,
    onBackClick: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    // Context feeds the TTS engine, toasts and printing. Density is a key of the injection effect,
    // so a density change rebuilds the page script and injects it again.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current.density
    
    // Calculate responsive drawer width
    val screenWidth = configuration.screenWidthDp.dp
    // A 360dp phone gets 360 × 0.85 = 306dp, while anything from 600dp up, such as an 800dp
    // tablet, gets a fixed 400dp. The same 600dp threshold chooses between the settings sheet and
    // the drawer below.
    val drawerWidth = if (screenWidth >= 600.dp) {
        400.dp // Fixed width for tablets and larger screens
    } else {
        screenWidth * 0.85f // 85% of screen width for mobile phones
    }
    
    // Calculate if we are on tablet to choose sheet style
    val isTablet = screenWidth >= 600.dp
    
    // Lifecycle owner used to save progress when the screen goes to the background
    val lifecycleOwner = LocalLifecycleOwner.current

    // Navigation Drawer state for settings and TOC
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    
    // Bottom Sheet state for settings (used on tablets)
    // Phones skip the partially expanded state
    val settingsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = !isTablet)
    
    // Set to true only in the tablet branch of the settings action; phones open the drawer
    // instead.
    var showSettingsSheet by remember { mutableStateOf(false) }
    
    // This scope is tied to the composition; it opens the drawer and is handed to the JavaScript
    // bridge, so coroutines launched through it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var showToc by remember { mutableStateOf(false) }
    var showPageJumpDialog by remember { mutableStateOf(false) }
    
    // 精读模式状态
    var showIntensiveReadingSheet by remember { mutableStateOf(false) }
    // The sentence and its surrounding context shown in the intensive-reading sheet. They are set
    // either by the page bridge or by a phrase-analysis event, and are passed again unchanged when
    // the sheet asks to re-run the analysis.
    var intensiveReadingText by remember { mutableStateOf("") }
    var intensiveReadingContext by remember { mutableStateOf("") }
    // Each collectAsState call recomposes the screen when its flow emits. Effect lambdas and
    // bridge providers that read these delegated values get the State's current value at call
    // time.
    val analyzingSentenceResult by readerViewModel.analyzingSentenceResult.collectAsState()
    val isAnalyzingSentence by readerViewModel.isAnalyzingSentence.collectAsState()
    val chapterIntensiveReadings by readerViewModel.chapterIntensiveReadings.collectAsState()
    val currentIntensiveReading by readerViewModel.currentIntensiveReading.collectAsState()

    // 沉浸式阅读模式状态
    val immersiveModeEnabled by readerViewModel.immersiveModeEnabled.collectAsState()
    val immersiveSentences by readerViewModel.immersiveSentences.collectAsState()
    val currentImmersiveSentenceIndex by readerViewModel.currentImmersiveSentenceIndex.collectAsState()
    val currentBookCover by readerViewModel.currentBookCover.collectAsState()
    val immersiveSpeed by readerViewModel.immersiveSpeed.collectAsState()
    val currentSentenceVocabularies by readerViewModel.currentSentenceVocabularies.collectAsState()

    // Runs for the screen's lifetime and forwards each settings navigation event from the view
    // model to the caller's onNavigateToSettings.
    LaunchedEffect(Unit) {
        readerViewModel.navigateToSettingsEvent.collectLatest {
            onNavigateToSettings()
        }
    }

    // Parsing notes for UI
    val currentNotes = remember(currentIntensiveReading) {
        // Notes are parsed again only when the current intensive reading changes. Each array entry
        // needs id, content and createdAt, and one missing or mistyped field throws, so the whole
        // list falls back to empty rather than a partial list. For example, createdAt values 100,
        // 300 and 200 come out ordered 300, 200, 100.
        if (currentIntensiveReading != null) {
            try {
                val arr = JSONArray(currentIntensiveReading!!.notesJson)
                val list = ArrayList<UserNote>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.getString("id")
                    val content = obj.getString("content")
                    val timestamp = obj.getLong("createdAt")
                    list.add(UserNote(id, content, timestamp))
                }
                list.sortedByDescending { it.createdAt } // Newest first
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    // 目录 BottomSheet 状态
    val sheetState = rememberModalBottomSheetState()
    
    // WebView state init
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Leaving the screen destroys the WebView with its page and bridge. Effects are disposed in
    // reverse order, so the progress effect below has sent its last script by then, and the destroy
    // waits until the page has answered it.
    DisposableEffect(Unit) {
        onDispose { webViewRef?.let { view -> view.evaluateJavascript("0") { view.destroy() } } }
    }
    // Zero means no page has finished loading yet. Each finished load stores the current time in
    // milliseconds, so every reload, even of the same chapter, produces a new key and re-runs the
    // injection effect.
    var pageLoadToken by remember { mutableStateOf(0L) }
    
    // AI Error Toast State
    var aiErrorToastMessage by remember { mutableStateOf<String?>(null) }
    // Each failure event is a pair of a page lookup id and a reason code. The lookup's pending
    // state is cleared in the page, then a message chosen by whether the code is "rate_limit"
    // shows for three seconds. Because collectLatest cancels the previous block, a second failure
    // within those three seconds replaces the message and restarts the timer instead of being
    // hidden early.
    LaunchedEffect(Unit) {
        readerViewModel.aiRequestFailedEvent.collectLatest {
            webViewRef?.evaluateJavascript(ReaderJsScripts.getClearLookupJs(it.first), null)
            aiErrorToastMessage = if (it.second == "rate_limit") "AI请求过于频繁，请稍后再试" else "请求AI失败，请确定你的配置可用"
            delay(3000)
            aiErrorToastMessage = null
        }
    }

    // Saved book vocabulary state
    var showSavedVocabularySheet by remember { mutableStateOf(false) }
    var savedVocabularyItem by remember { mutableStateOf<Vocabulary?>(null) }

    // Only the first element of the event pair is used. The sheet shows only when both the flag
    // and the item are set, so every dismissal clears both together.
    LaunchedEffect(Unit) {
        readerViewModel.showSavedVocabularyEvent.collectLatest { vocabulary ->
            savedVocabularyItem = vocabulary.first
            showSavedVocabularySheet = true
        }
    }

    // Chapter state drives URL loading, the bottom bar and the contents sheet. Settings,
    // vocabularies, word-analysis state and intensive readings are keys of the injection effect,
    // so any emission from them injects the composite script into the current page again.
    val currentChapterPath by readerViewModel.currentChapterPath.collectAsState()
    val currentChapterIndex by readerViewModel.currentChapterIndex.collectAsState()
    val chapters by readerViewModel.chapters.collectAsState()
    val isPlaying by readerViewModel.isPlaying.collectAsState()
    val isAudioAvailable by readerViewModel.isAudioAvailable.collectAsState()
    val audioDebugLog by readerViewModel.audioDebugLog.collectAsState()

    // Debug Dialog State
    var showDebugDialog by remember { mutableStateOf(false) }

    val readerSettingsState by readerViewModel.readerSettings.collectAsState()
    val chapterVocabularies by readerViewModel.chapterVocabularies.collectAsState()
    val showControls by readerViewModel.showControls.collectAsState()
    val analyzingWordText by readerViewModel.analyzingWordText.collectAsState()
    readerViewModel.highlightedTextId.collectAsState()
    val wordAnalysisState by readerViewModel.wordAnalysisState.collectAsState()
    val isWordAnalysisInProgress by readerViewModel.isWordAnalysisInProgress.collectAsState()

    // A looked-up word's definition goes into its popup on the page, in the chosen language
    LaunchedEffect(Unit) {
        // Uses collect, so definitions are handled one at a time in arrival order. Both languages
        // go to the page along with the one to display: with aiDefinitionLanguage set to "English"
        // the English text is shown, and any other value shows the Chinese one. An event that
        // arrives while no WebView exists is consumed without effect.
        readerViewModel.wordDefinition.collect { (lookupId, definition) ->
            val shown = if (readerSettingsState.aiDefinitionLanguage == "English") definition.definitionEn else definition.definitionCn
            webViewRef?.evaluateJavascript(
                ReaderJsScripts.getWordDefinitionJs(lookupId, definition.definitionCn, definition.definitionEn, shown), null
            )
        }
    }

    // A phrase's analysis opens the intensive-reading sheet; the page's pending lookup is dropped
    LaunchedEffect(Unit) {
        // The page's pending lookup for this id is cleared first. The sheet is then filled with
        // the event's text and context and opened.
        readerViewModel.phraseAnalysisEvent.collect { event ->
            webViewRef?.evaluateJavascript(ReaderJsScripts.getClearLookupJs(event.lookupId), null)
            intensiveReadingText = event.text
            intensiveReadingContext = event.context
            showIntensiveReadingSheet = true
        }
    }
    
    // Error state
    var webViewError by remember { mutableStateOf<String?>(null) }
    
    // Loading state for styling
    val isPageLoading = remember { mutableStateOf(true) }
    
    // Styling complete state
    var isStylingComplete by remember { mutableStateOf(false) }

    // Deletion Dialog State
    var showDeleteDialog by remember { mutableStateOf(false) }
    var candidateForDeletion by remember { mutableStateOf<Pair<String, String>?>(null) } // Pair<Word, SpanId>

    // TTS Engine
    var tts: TextToSpeech? by remember { mutableStateOf(null) }
    
    // TTS Initialization
    DisposableEffect(context) {
        // The init listener ignores its status. A change of context disposes this effect, which
        // shuts down the old engine before a new one is built. The bridge reads tts through
        // ttsProvider on each call, so it sees the replacement.
        val ttsInstance = TextToSpeech(context) { }
        tts = ttsInstance
        onDispose {
            ttsInstance.shutdown()
        }
    }

    // Function to trigger save progress
    val saveProgress = remember(webViewRef, preventUpdateProgress) {
        {
            // The lambda is keyed on webViewRef and preventUpdateProgress, so it is rebuilt when
            // either changes. It does nothing while no WebView exists or saving is prevented.
            // Otherwise the page script's result string is handed unparsed to saveScrollProgress
            // when the evaluation callback fires.
            if (webViewRef != null && !preventUpdateProgress) {
                // Execute JavaScript to get current progress; the script returns it as a JSON string
                val js = ReaderJsScripts.getSaveProgressJs()
                webViewRef?.evaluateJavascript(js) { result ->
                    readerViewModel.saveScrollProgress(result)
                }
            }
        }
    }

    // Resume starts reading-time tracking and pause stops it. Pause and stop each request a save,
    // so going to the background normally saves twice, once for each event.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> readerViewModel.startReadingTracking()
                Lifecycle.Event.ON_PAUSE -> {
                    readerViewModel.stopReadingTracking()
                    saveProgress()
                }
                Lifecycle.Event.ON_STOP -> {
                    saveProgress()
                }
                else -> {}
            }
        }
        // The value returned from ReaderProgressDisposer becomes this effect's disposal result; it
        // receives the observer together with saveProgress.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving the screen also ends the reading session and saves the position
        ReaderProgressDisposer(lifecycleOwner, observer, readerViewModel, saveProgress)
    }

    // Restore progress state
    var pendingRestore by remember { mutableStateOf<ReadingProgress?>(null) }
    
    // Listen to restore events
    LaunchedEffect(Unit) {
        // Holds only the newest restore request. It stays pending until an injection for the
        // chapter it names completes, and that injection clears it.
        readerViewModel.restoreProgressEvent.collectLatest { progress ->
            pendingRestore = progress
        }
    }

    // Load the chapter URL when the chapter or the WebView changes
    LaunchedEffect(currentChapterPath, webViewRef) {
        // The local copy lets the null check smart-cast the delegated state. Showing the overlay
        // and marking styling incomplete before loadUrl keeps the unstyled page hidden until the
        // injection effect reveals it. The effect is also keyed on the WebView, so the first
        // chapter loads as soon as the factory creates the view.
        val path = currentChapterPath
        if (path != null && webViewRef != null) {
            isPageLoading.value = true
            isStylingComplete = false
            // The chapter path is appended directly after the fixed local prefix, so it must begin
            // with a separator to form a valid path.
            val url = "http://localhost:8080/local$path"
            Log.d("ReaderScreen", "Loading URL: $url")
            webViewRef?.loadUrl(url)
        }
    }

    // Handle Target Sentence Scroll & Highlight
    LaunchedEffect(targetSentence, isPageLoading.value, webViewRef) {
        // Re-runs whenever loading finishes, the target changes or the view changes, and the 800
        // ms delay is cancelled if any key changes first. The script quotes the sentence with
        // JSONObject.quote, so quotes and backslashes can't end the string literal. It then
        // collapses whitespace, unwraps earlier target highlights and tries window.find forward
        // with wrap-around. It searches the full text, then the text without punctuation, then,
        // for texts over 30 characters, the first 20 characters and a 20-character slice around
        // the middle.
        if (!isPageLoading.value && targetSentence != null && webViewRef != null && targetSentence.isNotEmpty()) {
            // Delay to ensure rendering
            delay(800)
            
            // JavaScript to:
            // 1. Find text node
            // 2. Scroll to it
            // 3. Highlight it
            val js = """
                (function() {
                    // Normalize target text: replace newlines and multiple spaces with single space
                    var rawText = ${JSONObject.quote(targetSentence.replace("\n", " "))};
                    var text = rawText.replace(/\s+/g, ' ').trim();
                    
                    console.log("Attempting to highlight: " + text);

                    // Remove existing highlights of this type
                    var highlighted = document.querySelectorAll('.target-highlight');
                    highlighted.forEach(function(el) {
                        var parent = el.parentNode;
                        parent.replaceChild(el.firstChild, el);
                        parent.normalize();
                    });

                    // Function to try finding and highlighting
                    function tryHighlight(searchStr) {
                        if (!searchStr || searchStr.length < 2) return false;
                        
                        // Reset selection first
                        window.getSelection().removeAllRanges();
                        
                        // Use window.find with case-insensitive search
                        if (window.find(searchStr, false, false, true, false, true, false)) {
                            var sel = window.getSelection();
                            if (sel.rangeCount > 0) {
                                var range = sel.getRangeAt(0);
                                
                                var span = document.createElement('span');
                                span.className = 'target-highlight';
                                span.style.backgroundColor = '#FFF176'; // Light Yellow
                                span.style.color = 'black';
                                span.style.borderRadius = '4px';
                                span.style.boxShadow = '0 0 8px #FFF176';
                                span.style.padding = '2px 0';
                                
                                try {
                                    range.surroundContents(span);
                                    span.scrollIntoView({behavior: "smooth", block: "center"});
                                    sel.removeAllRanges();
                                    console.log("Highlight success: " + searchStr);
                                    return true;
                                } catch (e) {
                                    console.error("Highlight error:", e);
                                }
                            }
                        }
                        return false;
                    }

                    // Strategy 1: Try exact match (normalized)
                    if (tryHighlight(text)) return;
                    
                    // Strategy 2: Try match without punctuation
                    var cleanText = text.replace(/[.,\/#!$%\^&\*;:{}=\-_`~()]/g,"");
                    if (tryHighlight(cleanText)) return;

                    // Strategy 3: Try first 20 chars (if long enough)
                    if (text.length > 30) {
                        var shortText = text.substring(0, 20);
                        if (tryHighlight(shortText)) return;
                        
                        // Strategy 4: Try middle part
                        var mid = Math.floor(text.length / 2);
                        var midText = text.substring(mid - 10, mid + 10);
                        if (tryHighlight(midText)) return;
                    }
                    
                    console.log("Failed to highlight target text");
                })();
            """.trimIndent()
            
            // For a 50-character target, strategy three searches characters 0 to 19 and strategy
            // four searches characters 15 to 34, since mid is 25. surroundContents throws when a
            // match crosses element boundaries; that exception is caught and the next strategy is
            // tried. No result comes back to Kotlin.
            webViewRef?.evaluateJavascript(js, null)
        }
    }

    // Inject settings and vocabularies when the page has loaded and on changes
    LaunchedEffect(
        pageLoadToken,
        readerSettingsState, 
        chapterVocabularies, 
        wordAnalysisState, 
        chapterIntensiveReadings,
        webViewRef,
        density
    ) {
        // The local copy pins one WebView instance for this run, for both the null check and the
        // injection call.
        val currentWebView = webViewRef
        // Skips until the first page load has completed, so emissions of settings or vocabulary
        // that arrive earlier inject nothing.
        if (pageLoadToken != 0L && currentWebView != null) {
            val script = ReaderInjector.buildCompositeJs(
                readerSettingsState,
                density,
                chapterVocabularies,
                wordAnalysisState,
                chapterIntensiveReadings,
                currentChapterPath,
                pendingRestore
            )

            // The restore script is only part of the injection when it belongs to this chapter
            val restore = pendingRestore
            // The decision uses the same pendingRestore value that was passed to buildCompositeJs.
            // A restore for another chapter is left pending. For example, a restore naming chapter
            // A survives while chapter B is injected, and it is cleared once an injection for
            // chapter A completes.
            val restoreJsUsed = restore != null && restore.chapterPath == currentChapterPath

            // Loading ends only in this completion callback, which clears a consumed restore, lets
            // the alpha animation fade the WebView in and removes the loading overlay. Later
            // re-injections caused by setting changes run the same callback, which simply sets the
            // flags again.
            ReaderInjector.injectInto(currentWebView, script) {
                if (restoreJsUsed) pendingRestore = null

                // Hide loading overlay and show the styled page
                isPageLoading.value = false
                isStylingComplete = true
            }
        }
    }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(drawerWidth)
            ) {
                ReaderDrawerContent(
                    readerSettings = readerSettingsState,
                    readerViewModel = readerViewModel,
                    scope = scope,
                    drawerState = drawerState
                )
            }
        },
        drawerState = drawerState,
        gesturesEnabled = false // 禁用从边缘向内滑动打开抽屉的手势
    ) {
        // Theme background, falling back to white when the color can't be parsed
        val backgroundColor = try {
            // parseColor throws on a malformed color string. The loading overlay uses the same
            // color, so the fade-in shows no other color behind the page.
            Color(AndroidColor.parseColor(readerSettingsState.theme.backgroundColor))
        } catch (e: Exception) {
            Color.White
        }

        // Children of this Box draw in order, so the WebView sits at the bottom and every later
        // overlay, bar and banner is drawn above it.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)) {
            
            // Alpha is 0 while loading and animates to 1 once the injection callback clears the
            // flag.
            val webViewAlpha by animateFloatAsState(
                targetValue = if (isPageLoading.value) 0f else 1f,
                label = "WebViewAlpha"
            )

            // The factory reuses a WebView already held in state, so a recreated AndroidView keeps
            // its page and bridge. webViewRef is set inside apply during creation, which starts
            // the chapter-load and injection effects keyed on it.
            AndroidView(
                factory = { ctx ->
                    webViewRef ?: WebView(ctx).apply {
                        webViewRef = this
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Page scripts reach the bridge under the name "Android". Its providers
                        // read tts and chapterIntensiveReadings at call time. Its callbacks only
                        // set local state, which opens the delete dialog or the intensive-reading
                        // sheet on the next composition.
                        addJavascriptInterface(
                            ReaderJsBridge(
                                viewModel = readerViewModel,
                                scope = scope,
                                ttsProvider = { tts },
                                chapterIntensiveReadingsProvider = { chapterIntensiveReadings },
                                onDeleteRequest = { word, lookupId ->
                                    candidateForDeletion = word to lookupId
                                    showDeleteDialog = true
                                },
                                onIntensiveReading = { text, contextText ->
                                    intensiveReadingText = text
                                    intensiveReadingContext = contextText
                                    showIntensiveReadingSheet = true
                                }
                            ), 
                            "Android"
                        )
                        // JavaScript must be enabled for the bridge and every injected script to
                        // run. Both settings are applied before any URL is loaded, because the
                        // chapter effect loads only after the view exists.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true

                        // onPageLoaded stores the current time as a fresh token, which triggers
                        // injection. onError records the message and clears the loading flag, so
                        // the spinner is removed and the WebView shows once the error overlay is
                        // dismissed.
                        webViewClient = ReaderWebViewClient(
                            onPageLoaded = { pageLoadToken = System.currentTimeMillis() },
                            onError = { error ->
                                webViewError = error
                                isPageLoading.value = false
                            }
                        )

                        webChromeClient = WebChromeClient()
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(webViewAlpha), // Apply fade-in effect
                update = { view ->
                    // 确保在更新时 WebView 仍然填充整个视图
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    
                    if (webViewRef == null) {
                        // Sets the reference only while it is still null, so an update never
                        // replaces a WebView that is already held; otherwise update only reapplies
                        // full-size layout params.
                        webViewRef = view
                    }
                }
            )

            // Full-screen background overlay during loading
            if (isPageLoading.value) {
                // Together with the WebView's zero alpha, this keeps the page hidden until
                // injection completes.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(backgroundColor),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            
            // Error overlay
            if (webViewError != null) {
                 // Covers the page in white, whatever the theme, until Retry or Ignore clears
                 // webViewError.
                 Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                   Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "Error loading book",
                            color = Color.Red,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            webViewError ?: "Unknown Error", 
                            color = Color.Gray
                        )
                        Button(
                            onClick = {
                                // A failing reload reports its error again
                                webViewError = null
                                webViewRef?.reload()
                            }
                        ) {
                            Text("Retry")
                        }
                        // Ignore only dismisses the overlay. The page stays as it was loaded, and
                        // because the error handler cleared the loading flag, the WebView is
                        // visible.
                        TextButton(onClick = { webViewError = null }) {
                            Text("Ignore")
                        }
                   }
                }
            }
            
            // Top Bar (Overlay)
            ReaderTopBar(
                showControls,
                onBackClick,
                { readerViewModel.toggleImmersiveMode() },
                { showToc = true },
                { Toast.makeText(context, "Coming soon", Toast.LENGTH_SHORT).show() },
                {
                    // Tablets get the bottom sheet and phones the drawer. Edge-swipe gestures are
                    // disabled, so the drawer opens through this action.
                    if (isTablet) {
                        showSettingsSheet = true
                    } else {
                        scope.launch { drawerState.open() }
                    }
                },
                { printWebView(context, webViewRef) },
                isPlaying,
                isAudioAvailable,
                {
                    // Forwards to the view model only when audio is available; otherwise a toast
                    // is shown.
                    if (isAudioAvailable) {
                        readerViewModel.togglePlayPause()
                    } else {
                        Toast.makeText(context, "Audio not available", Toast.LENGTH_SHORT).show()
                    }
                },
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.statusBars)
            )

            // Drawn after the top bar, so it appears above it in the same top-centre position.
            ReaderAnalyzingBanner(
                analyzingWordText,
                Modifier.align(Alignment.TopCenter)
            )

            // AI 错误提示 Toast (Top Right)
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 56.dp, end = 16.dp)
            ) {
                // Slides in from the right by its own width and back out the same way; the message
                // is cleared three seconds after the failure event.
                AnimatedVisibility(
                    visible = aiErrorToastMessage != null,
                    enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
                    exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
                ) {
                    AiErrorToast(message = aiErrorToastMessage)
                }
            }

            // Bottom Bar (Overlay)
            ReaderBottomBar(
                showControls,
                currentChapterIndex,
                chapters.size,
                { readerViewModel.loadPreviousChapter() },
                { readerViewModel.loadNextChapter() },
                { readerViewModel.skipToPreviousSentence() },
                { readerViewModel.skipToNextSentence() },
                { showPageJumpDialog = true },
                Modifier.align(Alignment.BottomCenter)
            )

            // The prompt appears only when analysis is running, a CEFR level other than "None" is
            // chosen and no progress is reported.
            val wordAnalysisProgress by readerViewModel.wordAnalysisProgress.collectAsState()
            
            // AI Analysis Prompt, hidden while the progress panel is shown
            ReaderAiAnalysisPrompt(
                isWordAnalysisInProgress && 
                    readerSettingsState.cefrLevel != "None" &&
                    wordAnalysisProgress == null,
                Modifier.align(Alignment.TopCenter)
            )

            // AI Analysis Progress Overlay (AnalysisPanel + Chip)
            if (wordAnalysisProgress != null) {
                // Remembered inside the if, so this state is forgotten when progress returns to
                // null and the next analysis starts with the panel expanded again.
                var isAnalysisExpanded by remember { mutableStateOf(true) }
                
                // Top position: Expanded Panel (Centered)
                AnimatedVisibility(
                    visible = isAnalysisExpanded,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 100.dp)
                        .padding(horizontal = 16.dp),
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    // Exactly one of panel and chip is visible. The panel reports a new expanded
                    // value through onToggle, and tapping the chip expands the panel again.
                    AnalysisPanel(
                        progress = wordAnalysisProgress,
                        onToggle = { isAnalysisExpanded = it }
                    )
                }
                
                // Top position: Collapsed Chip (Top Right)
                AnimatedVisibility(
                    visible = !isAnalysisExpanded,
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 100.dp),
                    enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
                    exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
                ) {
                    AnalysisChip(
                        progress = wordAnalysisProgress,
                        onClick = { isAnalysisExpanded = true }
                    )
                }
                
                // The local copy lets the delegated state be smart-cast for the isError check.
                val progress = wordAnalysisProgress
                if (progress != null && progress.isError) {
                    // Taps outside do nothing, so the dialog stays as long as the progress state
                    // reports an error.
                    AlertDialog(
                        onDismissRequest = { /* Cannot dismiss by clicking outside */ },
                        confirmButton = {
                            TextButton(onClick = { readerViewModel.confirmMissingWordsAnalysis() }) {
                                Text("Confirm")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { readerViewModel.cancelMissingWordsAnalysis() }) {
                                Text("Cancel")
                            }
                        },
                        title = {
                            Text("Analysis Error")
                        },
                        text = {
                            Text("Word analysis failed. Please check your AI settings.")
                        }
                    )
                }
            }

            if (showPageJumpDialog) {
                // The chosen page is used directly as an index into chapters. getOrNull drops
                // out-of-range values, so with 10 chapters a page of 12 loads nothing.
                PageJumpDialog(
                    currentChapterIndex,
                    chapters.size,
                    { showPageJumpDialog = false },
                    { page ->
                        chapters.getOrNull(page)?.let { readerViewModel.loadChapter(it) }
                    }
                )
            }
        }
    }

    // Picking a chapter asks the view model to load it and closes the sheet in the same step.
    if (showToc) {
        ReaderTocSheet(
            sheetState,
            chapters,
            currentChapterPath,
            { showToc = false },
            { chapter ->
                readerViewModel.loadChapter(chapter)
                showToc = false
            }
        )
    }

    // 沉浸式阅读模式全屏 UI
    ImmersiveReadingScreen(
        immersiveModeEnabled,
        currentBookCover,
        immersiveSentences.getOrNull(currentImmersiveSentenceIndex) ?: "",
        currentSentenceVocabularies,
        isPlaying,
        immersiveSpeed,
        { readerViewModel.nextImmersiveSentence() },
        { readerViewModel.prevImmersiveSentence() },
        { readerViewModel.toggleImmersivePlay() },
        { newSpeed -> readerViewModel.setImmersiveSpeed(newSpeed) },
        { readerViewModel.toggleImmersiveMode() }
    )

    // Delete Vocabulary Confirmation Dialog
    if (showDeleteDialog && candidateForDeletion != null) {
        // The !! is backed by the null check in the enclosing condition; lookupId is the id of the
        // word's element in the page.
        val (word, lookupId) = candidateForDeletion!!
        // Cancel only clears the dialog state. Confirm deletes the word from the database, then
        // unwraps its element in the page. The popup is removed first so its text isn't left
        // behind, the element's children move in front of it so the word stays readable, and then
        // the empty element is removed. JSONObject.quote keeps the id a valid string literal.
        ReaderDeleteDialog(
            word,
            { 
                showDeleteDialog = false
                candidateForDeletion = null
            },
            {
                // 1. Delete from DB
                readerViewModel.deleteVocabulary(word)
                
                // 2. Remove from WebView (Unwrap)
                val js = """
                    (function() {
                        var el = document.getElementById(${JSONObject.quote(lookupId)});
                        if (el) {
                            // Remove popup first
                            var popup = el.querySelector('.definition-popup');
                            if (popup) popup.remove();
                            
                            // Unwrap text
                            var parent = el.parentNode;
                            while (el.firstChild) {
                                parent.insertBefore(el.firstChild, el);
                            }
                            parent.removeChild(el);
                        }
                    })();
                """.trimIndent()
                // The page update runs only if a WebView exists; the database deletion above is
                // requested either way.
                webViewRef?.evaluateJavascript(js, null)
                
                showDeleteDialog = false
                candidateForDeletion = null
            }
        )
    }

    // Debug Dialog
    if (showDebugDialog) {
        // Shows the collected audio debug log and closes by clearing showDebugDialog.
        ReaderDebugDialog(
            audioDebugLog,
            { showDebugDialog = false }
        )
    }

    // 精读模式 BottomSheet - Modal style (Always Expanded)
    if (showIntensiveReadingSheet) {
        // Dismissing by swipe or outside tap also clears the view model's analysis result,
        // matching the close action passed to the sheet.
        ModalBottomSheet(
            onDismissRequest = { 
                showIntensiveReadingSheet = false
                // 清除分析结果（内容不保存）
                readerViewModel.clearAnalysisResult()
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            // The boolean tells the sheet whether a saved intensive reading exists. Save needs a
            // finished analysis result, while delete and every note action need a saved reading
            // and do nothing without one. Retry runs the analysis again on the same text and
            // context.
            IntensiveReadingSheet(
                intensiveReadingText,
                intensiveReadingContext,
                analyzingSentenceResult,
                currentNotes,
                isAnalyzingSentence,
                currentIntensiveReading != null,
                {
                    analyzingSentenceResult?.let {
                        readerViewModel.saveIntensiveReading(
                            intensiveReadingText,
                            intensiveReadingContext,
                            it
                        )
                    }
                },
                {
                    currentIntensiveReading?.let { readerViewModel.deleteIntensiveReading(it) }
                },
                { content ->
                    if (currentIntensiveReading != null) {
                        readerViewModel.addNoteToCurrentReading(content)
                    }
                },
                { id, content ->
                    if (currentIntensiveReading != null) {
                        readerViewModel.updateNoteInCurrentReading(id, content)
                    }
                },
                { id ->
                    if (currentIntensiveReading != null) {
                        readerViewModel.deleteNoteFromCurrentReading(id)
                    }
                },
                {
                    // 重新触发分析
                    readerViewModel.analyzeSentence(intensiveReadingText, intensiveReadingContext)
                },
                {
                    showIntensiveReadingSheet = false
                    readerViewModel.clearAnalysisResult()
                }
            )
        }
    }

    // Settings Bottom Sheet (for tablets)
    if (isTablet && showSettingsSheet) {
        // Reached only on tablets, since showSettingsSheet is set only there. Each settings change
        // is forwarded to updateSettings as it happens, and the close action only hides the sheet.
        ModalBottomSheet(
            onDismissRequest = { showSettingsSheet = false },
            sheetState = settingsSheetState
        ) {
            ReaderSettingsContent(
                readerSettingsState,
                { newSettings ->
                    readerViewModel.updateSettings(newSettings)
                },
                { showSettingsSheet = false }
            )
        }
    }

    // Saved vocabulary BottomSheet
    if (showSavedVocabularySheet && savedVocabularyItem != null) {
        // Every way out of the sheet clears both the flag and the item, keeping them consistent
        // for the next saved-vocabulary event.
        ModalBottomSheet(
            onDismissRequest = {
                showSavedVocabularySheet = false
                savedVocabularyItem = null
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            SavedVocabularySheet(
                savedVocabularyItem!!,
                {
                    showSavedVocabularySheet = false
                    savedVocabularyItem = null
                }
            )
        }
    }
}
