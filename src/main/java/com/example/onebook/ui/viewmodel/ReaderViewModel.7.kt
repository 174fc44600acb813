package com.example.onebook.ui.viewmodel

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.data.remote.AuthException
import com.example.onebook.data.remote.RateLimitException
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.utils.SyncPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ReaderViewModel(
    internal val siliconFlowService: SiliconFlowService
) : ViewModel(), TextToSpeech.OnInitListener {

    // Track pending seek position for loading scenarios
    private var pendingSeekTextId: String? = null
    /**
     * These flows have no replay, so events emitted while nothing is collecting are dropped.
     */
    private val _wordDefinition = MutableSharedFlow<Pair<String, WordDefinition>>()
    private val _phraseAnalysisEvent = MutableSharedFlow<PhraseAnalysisEvent>()
    private val _aiRequestFailedEvent = MutableSharedFlow<Pair<String, String>>()

    internal var currentSyncPoints: List<SyncPoint> = emptyList()
    private val _analyzingWordText = MutableStateFlow<String?>(null)
    private val _analyzingSentenceResult = MutableStateFlow<SentenceAnalysis?>(null)
    private val _navigateToSettingsEvent = MutableSharedFlow<Unit>()

    internal val TAG = "ReaderViewModel"

    internal var exoPlayer: ExoPlayer? = null

    private suspend fun analyzeWord(textToAnalyze: String, fullSentence: String, lookupId: String) {
        try {
            // Any text containing a space goes to sentence analysis, with no timeout; single words
            // take the timed dictionary lookup.
            val isPhrase = textToAnalyze.contains(" ")
            if (isPhrase) {
                // It's a phrase/sentence
                // ✅ 直接调用AI，不限制超时
                val result = siliconFlowService.analyzeSentence(textToAnalyze, fullSentence)
                // A null result emits no event; only the finally block signals completion.
                if (result != null) {
                    _analyzingSentenceResult.value = result
                    _phraseAnalysisEvent.emit(
                        PhraseAnalysisEvent(
                            textToAnalyze,
                            fullSentence,
                            result,
                            lookupId
                        )
                    )
                }
            }
            else {
                // A lookup running past 5000 ms yields null, just like a lookup that returns
                // nothing, and both take the "config" branch below.
                val definition =
                    withTimeoutOrNull(5000) { lookUpWordDefinition(textToAnalyze, fullSentence) }
                when {
                    definition != null -> {
                        _wordDefinition.emit(lookupId to definition)
                    }

                    else ->

                        _aiRequestFailedEvent.emit(lookupId to "config") // 未知情况，引导去配置
                }
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Error analyzing word", exception)
            // 检查是否是API密钥相关的错误
            if (exception is AuthException) {
                // 触发导航到设置页面
                _navigateToSettingsEvent.emit(Unit)
            }
            // An AuthException emits both the settings navigation and a "config" failure, so
            // collectors see both events.
            if (exception is RateLimitException) {
                _aiRequestFailedEvent.emit(lookupId to "rate_limit")
            } else {
                _aiRequestFailedEvent.emit(lookupId to "config")
            }
        }
        finally {
            // Runs on every path, including cancellation, so the analyzing indicator is always
            // cleared.
            _analyzingWordText.value = null
        }
    }

    /**
     * Check if there's a pending seek position and seek to it
     */
    internal fun checkAndSeekToPendingPosition() {
        // The pending ID stays set until a matching sync point is found, so this can be called
        // again once sync points or the player become available.
        val pendingId = pendingSeekTextId ?: return
        Log.d(TAG, "checkAndSeekToPendingPosition: Checking for pending seek ID: $pendingId")
        
        // Ensure sync points are loaded
        if (currentSyncPoints.isEmpty()) {
            Log.d(TAG, "checkAndSeekToPendingPosition: Sync points empty")
            return
        }

        val player = exoPlayer ?: return

        // Find the position by textId
        val syncPoint = currentSyncPoints.find { it.textId == pendingId }
        if (syncPoint != null) {
            Log.d(
                TAG,
                "Seeking to pending position: ${syncPoint.startMs}ms (ID=${pendingId})"
            )
            player.seekTo(syncPoint.startMs)
            pendingSeekTextId = null
        } else {
             Log.d(TAG, "checkAndSeekToPendingPosition: ID $pendingId not found in sync points. Available IDs: ${currentSyncPoints.take(5).map { it.textId }}...")
        }
    }


    /**
     * Intelligent Vocabulary Save Logic
     */
    fun toggleVocabularySavedStatus(
        word: String,
        isCurrentlySaved: Boolean,
        wordDef: WordDefinition?,
        context: String,
        onComplete: () -> Unit = {}
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Inside launch, a bare this is the CoroutineScope, so the ViewModel is captured
            // explicitly.
            val viewModel = this@ReaderViewModel
            runVocabularyToggle(isCurrentlySaved, viewModel, word, wordDef, context, onComplete)
        }
    }
}
