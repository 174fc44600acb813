/*
 * Receives calls from the reader page's script and turns them into ReaderViewModel calls, log
 * lines or screen callbacks. Most methods call the view model straight from the bridge thread.
 * Only the delete and intensive-reading callbacks go through scope. The tts and chapter-reading
 * providers are read at call time, so the bridge sees whichever engine and readings the screen
 * holds at that moment.
 */
package com.example.onebook.ui.screens

import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.JavascriptInterface
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The page's "Android" bridge. Its methods run on the WebView's bridge thread; screen callbacks are
 * handed to the main thread through scope.
 */
class ReaderJsBridge(
    private val viewModel: ReaderViewModel,
    private val scope: CoroutineScope,
    private val ttsProvider: () -> TextToSpeech?,
    private val chapterIntensiveReadingsProvider: () -> List<IntensiveReading>,
    private val onDeleteRequest: (String, String) -> Unit,
    private val onIntensiveReading: (String, String) -> Unit
) {
    @JavascriptInterface
    fun onWordClicked(word: String, sentence: String, lookupId: String) {
        // QUEUE_FLUSH cuts off any word still being spoken, so rapid clicks voice only the last
        // one. With no engine yet, the word is still selected.
        ttsProvider()?.speak(word, TextToSpeech.QUEUE_FLUSH, null, null)
        viewModel.onWordSelected(word, sentence, lookupId)
    }

    @JavascriptInterface
    fun onPhraseClicked(phrase: String) = viewModel.onPhraseSelected(phrase)

    @JavascriptInterface
    fun onContentClicked() = viewModel.toggleControls()

    @JavascriptInterface
    fun onSavedVocabularyClicked(lookupId: String) = viewModel.onSavedVocabularyClicked(lookupId)

    @JavascriptInterface
    fun onPopupClicked(lookupId: String, word: String) {
        scope.launch { onDeleteRequest(word, lookupId) }
    }

    @JavascriptInterface
    fun onSentenceDoubleClicked(sentence: String, contextId: String) =
        viewModel.onSentenceDoubleClicked(sentence, contextId)

    // A saved reading of this chapter brings back its own text and context
    @JavascriptInterface
    fun onSentenceSelected(text: String, context: String) {
        viewModel.onSentenceSelected(text, context)
        // Matching either field means selecting a saved reading's original text or its context
        // sentence finds it; the first match wins.
        val saved = chapterIntensiveReadingsProvider().find { it.originalText == text || it.context == text }
        // With no saved match, the selected text and the page's context are passed on unchanged.
        scope.launch { onIntensiveReading(saved?.originalText ?: text, saved?.context ?: context) }
    }

    @JavascriptInterface
    fun onLookupTimeout(lookupId: String) {
        Log.d(TAG, "Lookup timed out on the page: $lookupId")
    }

    @JavascriptInterface
    fun onReadiumLookupResult(success: Boolean, word: String, message: String) {
        // Only the first 100 characters of the message are logged.
        Log.d(TAG, "Readium lookup success=$success word=$word message=${message.take(100)}")
    }

    // The page's own lookup succeeded: the word goes into the vocabulary
    @JavascriptInterface
    fun onReadiumLookupSuccess(
        word: String, sentence: String, lookupId: String, partOfSpeech: String, phonetic: String,
        definitionCn: String, definitionEn: String, difficulty: String, category: String
    ) {
        // Each string from the page is put into WordDefinition as given; none is checked or
        // trimmed here.
        viewModel.toggleVocabularySavedStatus(
            word, false,
            WordDefinition(phonetic = phonetic, partOfSpeech = partOfSpeech, definitionCn = definitionCn,
                definitionEn = definitionEn, difficulty = difficulty, category = category),
            sentence
        )
    }

    @JavascriptInterface
    fun onReadiumDebug(message: String) {
        Log.d(TAG, message)
    }

    private companion object {
        const val TAG = "ReaderJsBridge"
    }
}
