/*
 * Builds and configures the reader's WebView. It attaches clients that write loading state and
 * errors into shared Compose state, and installs a JavaScript bridge named "Android" through which
 * the page reports taps, selections and double clicks. Bridge calls go to the view model or set
 * dialog state. A sentence selection is handed to a coroutine that records it and then searches
 * the chapter's saved intensive readings. The sheet opens only when one of them matches.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.ReaderViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WebViewFactory(
    private val webViewRef: MutableState<WebView?>,
    private val isPageLoading: MutableState<Boolean>,
    private val webViewError: MutableState<String?>,
    private val pageLoadToken: MutableState<Long>,
    private val readerViewModel: ReaderViewModel,
    private val tts: MutableState<TextToSpeech?>,
    private val candidateForDeletion: MutableState<Pair<String, String>?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val intensiveReadingText: MutableState<String?>,
    private val intensiveReadingContext: MutableState<String?>,
    private val chapterIntensiveReadings: State<List<IntensiveReading>>,
    private val showIntensiveReadingSheet: MutableState<Boolean>
) : (Context) -> ReaderWebView {
    /**
     * Each call builds a new ReaderWebView, which is configured in the apply block before it is
     * returned.
     */
    override fun invoke(context: Context): ReaderWebView = ReaderWebView(
        context,
        webViewRef
    ).apply {
        // JavaScript must be on, or the page's scripts could not reach the bridge installed below.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Content is always loaded fresh rather than taken from the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // All zooming is turned off, including pinch and the on-screen controls.
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Long clicks stay enabled so text can be selected, while the vibration feedback is
        // suppressed.
        isLongClickable = true
        isHapticFeedbackEnabled = false
        // The client is given the loading flag, error text and load token, so page loads report
        // into shared state.
        webViewClient = ReaderWebViewClient(
            isPageLoading = isPageLoading,
            webViewError = webViewError,
            pageLoadToken = pageLoadToken
        )
        webChromeClient = ReaderWebChromeClient()
        // Bridge exposed to the page's scripts as "Android"
        addJavascriptInterface(object {
            @JavascriptInterface
            fun onWordClicked(word: String, sentence: String, lookupId: String) {
                // QUEUE_FLUSH cuts off any word still being spoken. Nothing is spoken while the
                // TTS engine is null, but the selection still reaches the view model.
                tts.value?.speak(word, TextToSpeech.QUEUE_FLUSH, null, null)
                readerViewModel.onWordSelected(word, sentence, lookupId)
            }
            @JavascriptInterface
            fun onPhraseClicked(phrase: String) {
                readerViewModel.onPhraseSelected(phrase)
            }
            @JavascriptInterface
            fun onContentClicked() {
                readerViewModel.toggleControls()
            }
            @JavascriptInterface
            fun onSavedVocabularyClicked(lookupId: String) {
                readerViewModel.onSavedVocabularyClicked(lookupId)
            }
            @JavascriptInterface
            fun onPopupClicked(lookupId: String, word: String) {
                // The candidate is stored as a (word, lookupId) pair before the dialog flag is
                // raised, so the dialog always finds it set.
                candidateForDeletion.value = word to lookupId
                showDeleteDialog.value = true
            }
            @JavascriptInterface
            fun onSentenceDoubleClicked(sentence: String, contextId: String) {
                readerViewModel.onSentenceDoubleClicked(sentence, contextId)
            }
            @JavascriptInterface
            fun onSentenceSelected(text: String, context: String) {
                // Bridge methods run on a WebView background thread, so the work is moved into the
                // given coroutine scope.
                scope.launch {
                    runSentenceSelection(
                        text = text,
                        context = context,
                        readerViewModel = readerViewModel,
                        intensiveReadingText = intensiveReadingText,
                        intensiveReadingContext = intensiveReadingContext,
                        chapterIntensiveReadings = chapterIntensiveReadings,
                        showIntensiveReadingSheet = showIntensiveReadingSheet
                    )
                }
            }
        }, "Android")
    }
}

/**
 * Decides whether to reopen a saved intensive reading for the selected text, after the view model
 * has recorded the selection.
 */
private suspend fun runSentenceSelection(
    text: String,
    context: String,
    readerViewModel: ReaderViewModel,
    intensiveReadingText: MutableState<String?>,
    intensiveReadingContext: MutableState<String?>,
    chapterIntensiveReadings: State<List<IntensiveReading>>,
    showIntensiveReadingSheet: MutableState<Boolean>
) {
    readerViewModel.onSentenceSelected(text, context)
    // A match needs exact equality with either the stored original text or the stored context. For
    // example, selecting "It rained." matches a reading whose context is "It rained." even if its
    // original text is a shorter phrase.
    val selectedText = setOf(text)
    val existingReading = chapterIntensiveReadings.value.find {
        it.originalText in selectedText || it.context in selectedText
    }
    // The first matching reading in the list wins when several share the same text.
    if (existingReading != null) {
        intensiveReadingText.value = existingReading.originalText
        intensiveReadingContext.value = existingReading.context
        // The sheet is opened with the stored reading's own text and context, not the raw
        // selection.
        showIntensiveReadingSheet.value = true
    } else {
        // With no match, the sheet flag is cleared and the text and context states keep their
        // previous values.
        showIntensiveReadingSheet.value = false
    }
}
