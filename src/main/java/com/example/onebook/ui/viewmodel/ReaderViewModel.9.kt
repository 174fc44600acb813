package com.example.onebook.ui.viewmodel

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.remote.AuthException
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.utils.SmilParser
import com.example.onebook.utils.SyncPoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ReaderViewModel(
    private val context: Context,
    private val siliconFlowService: SiliconFlowService
) : ViewModel(), TextToSpeech.OnInitListener {
    private val TAG = "ReaderViewModel"

    private var currentBookId: Long? = null

    // Chapter list
    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())

    private val _currentChapterPath = MutableStateFlow<String?>(null)

    // ExoPlayer for chapter audio playback
    private var exoPlayer: ExoPlayer? = null

    // SMIL Parsing
    private val smilParser = SmilParser()
    private var currentSyncPoints: List<SyncPoint> = emptyList()
    private val _highlightedTextId = MutableStateFlow<String?>(null)
    private var _idToTextMap: Map<String, String> = emptyMap()

    // Whether the current chapter has SMIL-synced audio
    private val _isAudioAvailable = MutableStateFlow(false)

    // Sentences shown in immersive mode and the active one
    private val _immersiveSentences = MutableStateFlow<List<String>>(emptyList())
    private val _currentImmersiveSentenceIndex = MutableStateFlow(0)

    // Sentence analysis state
    private val _isAnalyzingSentence = MutableStateFlow(false)
    private val _analyzingSentenceResult = MutableStateFlow<SentenceAnalysis?>(null)
    private val _currentIntensiveReading = MutableStateFlow<IntensiveReading?>(null)
    private val _wordAnalysisProgress = MutableStateFlow<AnalysisProgress?>(null)

    // Emitted when the API key is rejected and the user must go to settings
    private val _navigateToSettingsEvent = MutableSharedFlow<Unit>()

    // Retry Logic
    fun retryAnalysis() {
        // Reset state and trigger analysis for current chapter again
        _wordAnalysisProgress.value = null

        viewModelScope.launch {
            // The chapter path is read when the coroutine runs; with no current chapter the retry
            // does nothing.
            val chapterPath = _currentChapterPath.value ?: return@launch
            analyzeChapterContent(chapterPath)
        }
    }

    // Clear progress (for "Skip")
    fun clearAnalysisProgress() {
        _wordAnalysisProgress.value = null
    }

    // Sentence analysis with surrounding context
    fun analyzeSentence(text: String, context: String) {
        viewModelScope.launch {
            // Previous result and intensive reading are cleared before the request, so the UI
            // never shows a stale result during loading.
            _isAnalyzingSentence.value = true
            _analyzingSentenceResult.value = null
            _currentIntensiveReading.value = null

            try {
                val result = siliconFlowService.analyzeSentence(text, context)
                _analyzingSentenceResult.value = result

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error analyzing sentence", e)
                // Only an AuthException leads to settings; other failures are logged and leave the
                // result null.
                if (e is AuthException) {
                    // With no replay, an event emitted while nothing collects is not delivered
                    // later.
                    _navigateToSettingsEvent.emit(Unit)
                }
            } finally {
                // Runs on success and failure alike, so the loading flag never stays set.
                _isAnalyzingSentence.value = false
            }
        }
    }

    // Clear analysis result
    fun clearAnalysisResult() {
        _analyzingSentenceResult.value = null
    }

    // Update Highlighting Logic
    private fun updateHighlight(positionMs: Long) {
        if (currentSyncPoints.isEmpty()) return

        // Loose match: compare only letters, digits and CJK characters, either text containing the other
        fun checkMatch(sentences: List<String>, targetText: String, index: Int): Boolean {
            if (index !in sentences.indices) return false
            val s = sentences[index].trim()
            val t = targetText.trim()
            val sClean = s.replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5]"), "").lowercase()
            val tClean = t.replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5]"), "").lowercase()
            return tClean.contains(sClean) || sClean.contains(tClean)
        }

        // Find sync point covering current time
        val point = currentSyncPoints.find { positionMs >= it.startMs && positionMs < it.endMs }

        // Work happens only when the covering sync point changes; later positions inside the same
        // point return here without recomputing the sentence.
        if (point != null && point.textId != _highlightedTextId.value) {
            _highlightedTextId.value = point.textId

            // Map TextID -> Text -> Immersive Index
            val text = _idToTextMap[point.textId]
            if (!text.isNullOrEmpty()) {
                // 1. Find all sentences associated with this sync point (FORWARD SCAN)
                // If a sentence is captured by this SMIL, it makes sense to look forward from current index.
                val sentences = _immersiveSentences.value
                val startSearch = _currentImmersiveSentenceIndex.value

                var firstMatch = -1

                // Scan forward from current index to find the *next* occurrence
                for (i in startSearch until sentences.size) {
                    if (checkMatch(sentences, text, i)) {
                        firstMatch = i
                        break
                    }
                }

                // If not found forward (maybe looping chapter or stuck?), scan backward
                if (firstMatch == -1) {
                     // Falls back to earlier sentences only when nothing matches from the active
                     // index onward.
                     for (i in startSearch - 1 downTo 0) {
                        if (checkMatch(sentences, text, i)) {
                            firstMatch = i
                            break
                        }
                    }
                }

                if (firstMatch != -1) {
                    // 2. Check for BLOCK MODE (Contiguous matches)
                    // If this sync point covers multiple sentences (e.g. Audio merged them), we want to
                    // show them ALL as "Active" to prevent rapid switching (Oscillation).

                    // Detect contiguous block starting from firstMatch
                    // A block is valid only if the full 'text' contains 'sentences[firstMatch]'
                    val isBlockStart = text.contains(sentences[firstMatch], ignoreCase = true)

                    if (isBlockStart) {
                        // Scan Forward to extend block
                        var endMatch = firstMatch
                        // Extends the block forward while each following sentence is wholly
                        // contained in the sync text.
                        while (endMatch < sentences.size - 1) {
                            val nextSentence = sentences[endMatch + 1]
                            if (text.contains(nextSentence, ignoreCase = true)) {
                                endMatch++
                            } else {
                                break
                            }
                        }

                        // Scan Backward to extend block (e.g. if we matched a middle sentence)
                        var startMatch = firstMatch
                         // Extends the block backward too, because the first match can fall in the
                         // middle of the covered text.
                         while (startMatch > 0) {
                            val prevSentence = sentences[startMatch - 1]
                            if (text.contains(prevSentence, ignoreCase = true)) {
                                startMatch--
                            } else {
                                break
                            }
                        }

                        // Found a contiguous block!
                        val blockIndices = (startMatch..endMatch).toList()

                        if (blockIndices.size > 1) {
                            // MULTI-SENTENCE BLOCK DETECTED
                            // Calculate which sentence corresponds to current playback position

                            // 1. Calculate text weights
                            val totalTextLen = blockIndices.sumOf { sentences[it].length }
                            // A zero-length sync point is treated as 1 ms, so the division below
                            // never divides by zero.
                            val syncDuration = (point.endMs - point.startMs).coerceAtLeast(1L)
                            val timeProgress = (positionMs - point.startMs).toDouble() / syncDuration

                            // 2. Find target offset in characters
                            val targetOffset = (totalTextLen * timeProgress).toInt()

                            // 3. Find sentence at offset
                            var accumulated = 0
                            // Defaults to the block's first sentence if no sentence passes the
                            // offset.
                            var bestIndex = startMatch

                            // Example: block sentences of 40 and 60 chars (total 100), point
                            // 1000–3000 ms, position 2000 ms: progress 0.5 gives offset 50; 0+40
                            // is not past 50, but 40+60 is, so the second sentence is chosen.
                            for (idx in blockIndices) {
                                val len = sentences[idx].length
                                if (accumulated + len > targetOffset) {
                                    bestIndex = idx
                                    break
                                }
                                accumulated += len
                            }

                            if (bestIndex != _currentImmersiveSentenceIndex.value) {
                                _currentImmersiveSentenceIndex.value = bestIndex
                            }
                        } else {
                            // Just 1 sentence matched in the block (or block start logic failed?)
                            // Fallback to firstMatch (standard behavior)
                            if (firstMatch != _currentImmersiveSentenceIndex.value) {
                                _currentImmersiveSentenceIndex.value = firstMatch
                            }
                        }
                    } else {
                         // The match was 'fuzzy' (substring?) or matched a later part?
                         // Standard behavior: Just jump to firstMatch
                        if (firstMatch != _currentImmersiveSentenceIndex.value) {
                            _currentImmersiveSentenceIndex.value = firstMatch
                        }
                    }
                }
            }
        }
    }

    // Loads the chapter's SMIL sync points; clears audio when the chapter has none
    private fun loadAudioForChapter(path: String) {
        // Without a current book, relative paths cannot be resolved, so nothing changes.
        val bookId = currentBookId ?: return
        val smilPath = _chapters.value.find { it.contentPath == path }?.smilPath
        Log.d(TAG, "loadAudioForChapter: Checking audio for chapter $path, smilPath=$smilPath")

        // Clears sync points and queued media so the previous chapter's audio and highlights do
        // not carry over.
        if (smilPath.isNullOrEmpty()) {
            _isAudioAvailable.value = false
            currentSyncPoints = emptyList()
            exoPlayer?.clearMediaItems()
            return
        }

        // Relative paths are resolved inside the book's folder
        val smilFile = if (smilPath.startsWith("/")) {
            File(smilPath)
        } else {
            File(context.filesDir, "books/$bookId/$smilPath")
        }

        if (!smilFile.exists()) {
            Log.e(TAG, "loadAudioForChapter: SMIL file not found: ${smilFile.absolutePath}")
            _isAudioAvailable.value = false
            currentSyncPoints = emptyList()
            exoPlayer?.clearMediaItems()
            return
        }

        // Parsing runs on IO; results are assigned on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val points = smilParser.parse(smilFile)
            Log.d(TAG, "loadAudioForChapter: Parsed ${points.size} sync points")
            withContext(Dispatchers.Main) {
                currentSyncPoints = points
                // Audio counts as available only when at least one sync point was parsed.
                _isAudioAvailable.value = points.isNotEmpty()
            }
        }
    }

    /**
     * Resolves the chapter path the same way as the SMIL file; returns silently when there is no
     * current book or the file is missing.
     */
    private suspend fun analyzeChapterContent(path: String) {
        val bookId = currentBookId ?: return

        // Relative paths are resolved inside the book's folder
        val file = if (path.startsWith("/")) {
            File(path)
        } else {
            File(context.filesDir, "books/$bookId/$path")
        }
        Log.d(TAG, "analyzeChapterContent: Target file=${file.absolutePath}, Exists=${file.exists()}")

        if (!file.exists()) {
            Log.e(TAG, "analyzeChapterContent: File not found: ${file.absolutePath}")
            return
        }

        // The file is read on IO to keep disk access off the caller's thread.
        withContext(Dispatchers.IO) {
            val content = file.readText()
            Log.d(TAG, "analyzeChapterContent: Loaded ${content.length} chars for $path")
        }
    }
}
