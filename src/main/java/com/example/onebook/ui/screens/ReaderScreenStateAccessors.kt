/*
 * Wraps each reader-screen state holder in one-line inline functions: a getter that returns the
 * holder's current value and, for MutableState holders, a setter that assigns a new one. Holders
 * typed as read-only State get only a getter, so their values can change only through whatever
 * owns the mutable source behind them. Every function takes the holder itself rather than a copied
 * value, so the read happens at call time and, inside a composable, subscribes that caller to
 * later changes. No function keeps state of its own; everything shared lives in the holders passed
 * in.
 */
package com.example.onebook.ui.screens

import android.speech.tts.TextToSpeech
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.SentenceAnalysis

// Accessors that read and write the Compose state holders backing the reader screen's state.
private inline fun getShowSettingsSheet(showSettingsSheet: MutableState<Boolean>) = showSettingsSheet.value
/**
 * Assigning the value marks the holder as changed, so composables that read it through the getter
 * recompose with the new flag.
 */
private inline fun setShowSettingsSheet(showSettingsSheet: MutableState<Boolean>, value: Boolean) { showSettingsSheet.value = value }

private inline fun getShowToc(showToc: MutableState<Boolean>) = showToc.value
private inline fun setShowToc(showToc: MutableState<Boolean>, value: Boolean) { showToc.value = value }

private inline fun getShowPageJumpDialog(showPageJumpDialog: MutableState<Boolean>) = showPageJumpDialog.value
private inline fun setShowPageJumpDialog(showPageJumpDialog: MutableState<Boolean>, value: Boolean) { showPageJumpDialog.value = value }

private inline fun getShowIntensiveReadingSheet(showIntensiveReadingSheet: MutableState<Boolean>) = showIntensiveReadingSheet.value
private inline fun setShowIntensiveReadingSheet(showIntensiveReadingSheet: MutableState<Boolean>, value: Boolean) { showIntensiveReadingSheet.value = value }

/**
 * The text and its context are two separate holders, and each setter writes only one of them.
 */
private inline fun getIntensiveReadingText(intensiveReadingText: MutableState<String>) = intensiveReadingText.value
private inline fun setIntensiveReadingText(intensiveReadingText: MutableState<String>, value: String) { intensiveReadingText.value = value }

private inline fun getIntensiveReadingContext(intensiveReadingContext: MutableState<String>) = intensiveReadingContext.value
private inline fun setIntensiveReadingContext(intensiveReadingContext: MutableState<String>, value: String) { intensiveReadingContext.value = value }

/**
 * The analysis result is nullable, so callers must handle null before using it.
 */
private inline fun getAnalyzingSentenceResult(analyzingSentenceResult: State<SentenceAnalysis?>) = analyzingSentenceResult.value
private inline fun getIsAnalyzingSentence(isAnalyzingSentence: State<Boolean>) = isAnalyzingSentence.value

/**
 * The list and the single current reading are separate holders, and nothing here ties the current
 * reading to an entry of the list.
 */
private inline fun getChapterIntensiveReadings(chapterIntensiveReadings: State<List<IntensiveReading>>) = chapterIntensiveReadings.value
private inline fun getCurrentIntensiveReading(currentIntensiveReading: State<IntensiveReading?>) = currentIntensiveReading.value

/**
 * All immersive-mode values arrive as read-only State, so this file only reads them.
 */
private inline fun getImmersiveModeEnabled(immersiveModeEnabled: State<Boolean>) = immersiveModeEnabled.value
private inline fun getImmersiveSentences(immersiveSentences: State<List<String>>) = immersiveSentences.value
/**
 * The index and the sentence list are read independently; nothing here checks the index against
 * the list size, for example index 5 with a three-item list.
 */
private inline fun getCurrentImmersiveSentenceIndex(currentImmersiveSentenceIndex: State<Int>) = currentImmersiveSentenceIndex.value
private inline fun getCurrentBookCover(currentBookCover: State<String>) = currentBookCover.value
private inline fun getImmersiveSpeed(immersiveSpeed: State<Float>) = immersiveSpeed.value
private inline fun getCurrentSentenceVocabularies(currentSentenceVocabularies: State<List<WordLevel>>) = currentSentenceVocabularies.value

/**
 * The setter only stores or clears the reference; assigning null drops this holder's reference but
 * calls nothing on the old WebView.
 */
private inline fun getWebViewRef(webViewRef: MutableState<WebView?>) = webViewRef.value
private inline fun setWebViewRef(webViewRef: MutableState<WebView?>, value: WebView?) { webViewRef.value = value }

/**
 * The token is a plain Long slot, and the setter stores whatever number it is given without
 * comparing it with the old one.
 */
private inline fun getPageLoadToken(pageLoadToken: MutableState<Long>) = pageLoadToken.value
private inline fun setPageLoadToken(pageLoadToken: MutableState<Long>, value: Long) { pageLoadToken.value = value }

/**
 * The message is nullable, so null is a valid value and a caller can clear it by passing null.
 */
private inline fun getAiErrorToastMessage(aiErrorToastMessage: MutableState<String?>) = aiErrorToastMessage.value
private inline fun setAiErrorToastMessage(aiErrorToastMessage: MutableState<String?>, value: String?) { aiErrorToastMessage.value = value }

private inline fun getShowSavedVocabularySheet(showSavedVocabularySheet: MutableState<Boolean>) = showSavedVocabularySheet.value
private inline fun setShowSavedVocabularySheet(showSavedVocabularySheet: MutableState<Boolean>, value: Boolean) { showSavedVocabularySheet.value = value }

/**
 * Null here means no vocabulary item is held.
 */
private inline fun getSavedVocabularyItem(savedVocabularyItem: MutableState<Vocabulary?>) = savedVocabularyItem.value
private inline fun setSavedVocabularyItem(savedVocabularyItem: MutableState<Vocabulary?>, value: Vocabulary?) { savedVocabularyItem.value = value }

/**
 * The path is nullable while the index is a plain Int, so only the path can express an absent
 * value.
 */
private inline fun getCurrentChapterPath(currentChapterPath: State<String?>) = currentChapterPath.value
private inline fun getCurrentChapterIndex(currentChapterIndex: State<Int>) = currentChapterIndex.value
private inline fun getChapters(chapters: State<List<Chapter>>) = chapters.value

/**
 * Playback and audio availability are separate read-only flags, each read on its own.
 */
private inline fun getIsPlaying(isPlaying: State<Boolean>) = isPlaying.value
private inline fun getIsAudioAvailable(isAudioAvailable: State<Boolean>) = isAudioAvailable.value
private inline fun getAudioDebugLog(audioDebugLog: State<String>) = audioDebugLog.value
private inline fun getShowDebugDialog(showDebugDialog: MutableState<Boolean>) = showDebugDialog.value
private inline fun setShowDebugDialog(showDebugDialog: MutableState<Boolean>, value: Boolean) { showDebugDialog.value = value }

/**
 * The settings value is nullable, so a caller gets null until the source provides settings.
 */
private inline fun getReaderSettingsState(readerSettingsState: State<ReaderSettings?>) = readerSettingsState.value
private inline fun getChapterVocabularies(chapterVocabularies: State<List<Vocabulary>>) = chapterVocabularies.value

private inline fun getShowControls(showControls: State<Boolean>) = showControls.value
private inline fun getAnalyzingWordText(analyzingWordText: State<String?>) = analyzingWordText.value

private inline fun getHighlightedTextId(highlightedTextId: State<String?>) = highlightedTextId.value
/**
 * The getter returns the whole map; looking up a word that is not a key yields null.
 */
private inline fun getWordAnalysisState(wordAnalysisState: State<Map<String, WordLevel>>) = wordAnalysisState.value
private inline fun getIsWordAnalysisInProgress(isWordAnalysisInProgress: State<Boolean>) = isWordAnalysisInProgress.value
private inline fun getWebViewError(webViewError: MutableState<String?>) = webViewError.value
private inline fun setWebViewError(webViewError: MutableState<String?>, value: String?) { webViewError.value = value }

/**
 * Like the other Boolean setters, this one writes exactly the value passed in, with no toggling.
 */
private inline fun getIsStylingComplete(isStylingComplete: MutableState<Boolean>) = isStylingComplete.value
private inline fun setIsStylingComplete(isStylingComplete: MutableState<Boolean>, value: Boolean) { isStylingComplete.value = value }

private inline fun getShowDeleteDialog(showDeleteDialog: MutableState<Boolean>) = showDeleteDialog.value
private inline fun setShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean) { showDeleteDialog.value = value }

/**
 * The outer null means no candidate is held, and inside a held pair only the second element may be
 * null.
 */
private inline fun getCandidateForDeletion(candidateForDeletion: MutableState<Pair<String, String?>?>) = candidateForDeletion.value
private inline fun setCandidateForDeletion(candidateForDeletion: MutableState<Pair<String, String?>?>, value: Pair<String, String?>?) { candidateForDeletion.value = value }
/**
 * As with the WebView holder, the setter only reassigns the reference and neither stops nor shuts
 * down a TextToSpeech instance it replaces.
 */
private inline fun getTts(tts: MutableState<TextToSpeech?>) = tts.value
private inline fun setTts(tts: MutableState<TextToSpeech?>, value: TextToSpeech?) { tts.value = value }

/**
 * The pending progress is nullable, so passing null to the setter empties the slot.
 */
private inline fun getPendingRestore(pendingRestore: MutableState<ReadingProgress?>) = pendingRestore.value
private inline fun setPendingRestore(pendingRestore: MutableState<ReadingProgress?>, value: ReadingProgress?) { pendingRestore.value = value }
