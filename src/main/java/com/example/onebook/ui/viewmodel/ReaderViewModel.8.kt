package com.example.onebook.ui.viewmodel

import android.app.Application
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.local.dao.BookDao
import com.example.onebook.data.local.dao.ChapterDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.dao.ReadingProgressDao
import com.example.onebook.data.local.dao.VocabularyDao
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.utils.SyncPoint
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class ReaderViewModel @Inject constructor(
    application: Application,
    private val bookDao: BookDao,
    private val chapterDao: ChapterDao,
    private val readingProgressDao: ReadingProgressDao,
    internal val vocabularyDao: com.example.onebook.data.local.dao.VocabularyDao,
    private val bookmarkDao: com.example.onebook.data.local.dao.BookmarkDao,
    private val highlightDao: com.example.onebook.data.local.dao.HighlightDao,
    private val epubParserManager: EpubParserManager,
    private val contentParser: ContentParser,
    internal val phraseDao: com.example.onebook.data.local.dao.PhraseDao
) : ViewModel(), TextToSpeech.OnInitListener {

    // ... (omitted lines 65-160)

    fun loadBook(bookId: Long, chapterPath: String? = null) {
        currentBookId = bookId
        viewModelScope.launch {
            // Load book details to get file path
            val book = bookDao.getBookById(bookId)
            _currentBookCover.value = book?.coverPath
            val filePath = book?.filePath?.takeIf { it.isNotEmpty() }
            _currentBookFilePath.value = filePath
            
            // Populate chapters
            val chapters = chapterDao.getChaptersByBookId(bookId)
            _chapters.value = chapters

            // An explicit chapter path wins over saved progress: no id seek is queued and no
            // restore event is sent. An unknown path still becomes current, but the index keeps
            // its old value.
            if (chapterPath != null) {
                _currentChapterPath.value = chapterPath
                val index = _chapters.value.indexOfFirst { it.contentPath == chapterPath }
                if (index != -1) {
                    _currentChapterIndex.value = index
                }
            } else {
                // Get saved progress to restore position
                val progress = readingProgressDao.getProgressByBookId(bookId)
                if (progress != null) {
                    // Extract the element id from the saved xpath, if it has one
                    if (progress.locatorJson != null) {
                        // A malformed locator is only logged; the saved chapter is still restored
                        // below.
                        try {
                            val json = JSONObject(progress.locatorJson!!)
                            val xpath = json.optString("xpath", "")
                            if (xpath.contains("@id=\"")) {
                                val id = xpath.substringAfter("@id=\"").substringBefore("\"")
                                pendingSeekTextId = id
                                Log.d(TAG, "loadBook: Found pending seek ID: $id from xpath: $xpath")
                            } else {
                                Log.d(TAG, "loadBook: XPath does not contain ID: $xpath")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing locator", e)
                        }
                    } else {
                        Log.d(TAG, "loadBook: No locatorJson found")
                    }
                    
                    // Path and index are set before the restore event is emitted, so collectors
                    // see the restored chapter.
                    _currentChapterPath.value = progress.chapterPath
                    _currentChapterIndex.value = progress.chapterIndex
                    
                    // Emit event to restore the saved reading position
                    _restoreProgressEvent.emit(progress)
                } else {
                    // Start from first chapter
                    _chapters.value.firstOrNull()?.let {
                        // With no chapters and no progress, nothing is selected.
                        _currentChapterPath.value = it.contentPath
                        _currentChapterIndex.value = 0
                    }
                }
            }
        }
    }

    fun loadChapter(chapter: Chapter) {
        // A queued id from loadBook belongs to the restored chapter, so it must not be applied to
        // another chapter.
        pendingSeekTextId = null // Reset pending seek
        _currentChapterPath.value = chapter.contentPath
        // This gives -1 if the chapter is not in the list. Next then moves to the first chapter,
        // and previous does nothing.
        _currentChapterIndex.value = _chapters.value.indexOfFirst { it.contentPath == chapter.contentPath }
        _currentImmersiveSentenceIndex.value = 0 // Reset index for new chapter
    }

    fun loadPreviousChapter() {
        val currentIndex = _currentChapterIndex.value
        if (currentIndex > 0) {
            val previousChapter = _chapters.value[currentIndex - 1]
            loadChapter(previousChapter)
        }
    }

    fun loadNextChapter() {
        val currentIndex = _currentChapterIndex.value
        if (currentIndex < _chapters.value.size - 1) {
            val nextChapter = _chapters.value[currentIndex + 1]
            loadChapter(nextChapter)
        }
    }

    fun toggleImmersiveMode() {
        _immersiveModeEnabled.value = !_immersiveModeEnabled.value
    }

    fun togglePlayPause() {
        // With audio, the player's own state decides the toggle; with no player, nothing happens.
        if (_isAudioAvailable.value) {
            exoPlayer?.let { player ->
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
            }
        } else {
            // TTS Logic
            _isPlaying.value = !_isPlaying.value
            // Turning on only flips the flag; just the stop is handled here.
            if (!_isPlaying.value) {
                tts?.stop()
            }
        }
    }


    fun skipToPreviousSentence() {
        val player = exoPlayer ?: return
        val currentPos = player.currentPosition
        if (currentSyncPoints.isEmpty()) return
        
        // Find current sentence
        // Tolerance 100ms
        val index = currentSyncPoints.indexOfLast { it.startMs <= currentPos + 100 }
        
        // The 100 ms tolerance counts a sentence starting just ahead of the playhead as current.
        // With starts 0, 3000 and 7000: at 7500 we are 500 ms in, so it seeks to 3000; at 9500 we
        // are past 2000 ms, so it restarts at 7000. The first sentence has no previous one, so it
        // restarts.
        if (index != -1) {
             val currentPoint = currentSyncPoints[index]
             // More than 2 seconds into the current sentence: go to its start
             if (currentPos - currentPoint.startMs > 2000) {
                 player.seekTo(currentPoint.startMs)
             } else if (index > 0) {
                 player.seekTo(currentSyncPoints[index - 1].startMs)
             } else {
                 player.seekTo(currentSyncPoints[0].startMs)
             }
        } else {
            // No sentence started yet: go to the first one
             if (currentSyncPoints.isNotEmpty()) player.seekTo(currentSyncPoints[0].startMs)
        }
    }

    fun skipToNextSentence() {
        val player = exoPlayer ?: return
        val currentPos = player.currentPosition
        if (currentSyncPoints.isEmpty()) return

        // Find first sentence that starts AFTER current position (plus tolerance)
        val nextPoint = currentSyncPoints.firstOrNull { it.startMs > currentPos + 100 }
        
        // In the last sentence there is no later start, so the position is left unchanged.
        nextPoint?.let { player.seekTo(it.startMs) }
    }

    fun nextImmersiveSentence() {
        val currentIndex = _currentImmersiveSentenceIndex.value
        val totalSentences = _immersiveSentences.value.size
        Log.d(TAG, "nextImmersiveSentence: current=$currentIndex, total=$totalSentences")
        // An empty list gives total - 1 = -1, so the index stays put.
        if (currentIndex < totalSentences - 1) {
            _currentImmersiveSentenceIndex.value = currentIndex + 1
        }
    }

    fun prevImmersiveSentence() {
        val currentIndex = _currentImmersiveSentenceIndex.value
        Log.d(TAG, "prevImmersiveSentence: current=$currentIndex")
        if (currentIndex > 0) {
            _currentImmersiveSentenceIndex.value = currentIndex - 1
        }
    }

    fun toggleImmersivePlay() {
        togglePlayPause()
    }

    fun setImmersiveSpeed(speed: Float) {
        _immersiveSpeed.value = speed
        
        // TTS Logic
        tts?.setSpeechRate(speed)
    }

    fun deleteVocabulary(word: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The same text is removed from both vocabulary and phrases.
            vocabularyDao.deleteVocabularyByWord(word)
            phraseDao.deletePhraseByText(word)
        }
    }

    private var playbackProgressJob: kotlinx.coroutines.Job? = null
// ... (omitted lines 376-383)

    private fun startPlaybackTracking() {
        // Cancelling first keeps only one polling loop running.
        playbackProgressJob?.cancel()
        playbackProgressJob = viewModelScope.launch {
            while (isActive) {
                // With no player, the highlight follows position 0.
                val currentPos = exoPlayer?.currentPosition ?: 0L
                updateHighlight(currentPos)
                delay(100) // Update every 100ms
            }
        }
    }

    private fun stopPlaybackTracking() {
        playbackProgressJob?.cancel()
        playbackProgressJob = null
    }

}

data class ImmersiveTopBarDisplayState(
    val bookCoverModel: Any?,
    val displayBookTitle: String,
    val displayAuthor: String?,
    val actualTitle: String
)

data class ImmersiveControlBarDisplayState(
    val displaySpeedMultiplier: Float
)
