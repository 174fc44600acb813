package com.example.onebook.ui.viewmodel

import android.app.Application
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.playback.PlaybackForegroundService
import com.example.onebook.playback.PlaybackPlayerRegistry
import com.example.onebook.utils.BookServer
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ReaderViewModel(application: Application) : ViewModel(), TextToSpeech.OnInitListener {

    private val context = application.applicationContext
    private val bookServer = BookServer(context)
    private val statisticsRepository = StatisticsRepository(application)

    private val TAG = "ReaderViewModel"
    private val app = application as App
    private val database = app.database
    private val phraseDao = database.phraseDao()
    private val intensiveReadingDao = database.intensiveReadingDao()
    private val _isServerReady = MutableStateFlow(false)
    var currentBookId: Long? = null

    private val _currentChapterPath = MutableStateFlow<String?>(null)
    private val _currentIntensiveReading = MutableStateFlow<com.example.onebook.data.local.entities.IntensiveReading?>(null)

    private val _wordAnalysisState = MutableStateFlow<Map<String, WordLevel>>(emptyMap())
    var exoPlayer: ExoPlayer? = null
    init {
        startServer()
    }

    // 保存精读记录
    fun saveIntensiveReading(
        text: String,
        context: String,
        analysis: SentenceAnalysis,
        onSaved: (Boolean) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val chapterPath = _currentChapterPath.value
            // Without a chapter nothing is written and the caller gets false.
            if (chapterPath == null) {
                withContext(Dispatchers.Main) { onSaved(false) }
                return@launch
            }

            // 1. 保存详细的精读记录 (IntensiveReading 表)
            val gson = Gson()
            val analysisJson = gson.toJson(analysis)

            val newReading = IntensiveReading(
                0L,
                text,
                context,
                analysis.translation,
                analysisJson,
                bookId = currentBookId,
                chapterPath = chapterPath
            )

            try {
                val newId = intensiveReadingDao.insertReading(newReading)
                // The new row id from the insert is put into the copy held in the state.
                _currentIntensiveReading.value = newReading.copy(id = newId)

                // 2. 如果是一句话 (包含空格)，同步更新单词库 (Phrase)
                if (text.trim().contains(" ")) {

                    val existingPhrase = phraseDao.getPhrase(text)

                    // An existing row is copied so its id and other fields stay; only the
                    // translation, context and analysis JSON change.
                    val phraseToSave = if (existingPhrase != null) {
                        existingPhrase.copy(
                            definitionCn = analysis.translation,
                            definitionEn = context,
                            aiInsight = analysisJson
                        )
                    } else {
                        com.example.onebook.data.local.entities.Phrase(
                            phrase = text,
                            partOfSpeech = "Sentence",
                            definitionCn = analysis.translation,
                            difficulty = "A2",
                            definitionEn = context,
                            source = "Book Analysis",
                            bookId = currentBookId,
                            chapterPath = chapterPath,
                            aiInsight = analysisJson
                        )
                    }

                    if (existingPhrase != null) {
                        phraseDao.updatePhrase(phraseToSave)
                    } else {
                        phraseDao.insertPhrase(phraseToSave)
                    }

                    // 同步更新内存状态
                    _wordAnalysisState.value = _wordAnalysisState.value + (phraseToSave.phrase to WordLevel(
                        word = phraseToSave.phrase,
                        level = phraseToSave.difficulty ?: "A2",
                        type = phraseToSave.partOfSpeech,
                        definition = phraseToSave.definitionCn,
                        extraInfo = phraseToSave.definitionEn
                    ))
                }

                // The callback always runs on Main, whether the save succeeds or fails.
                withContext(Dispatchers.Main) { onSaved(true) }
            } catch (e: Exception) {
                Log.e(TAG, "saveIntensiveReading failed", e)
                withContext(Dispatchers.Main) { onSaved(false) }
            }
        }
    }


    private var trackingStartTime: Long = 0

    fun startReadingTracking() {
        trackingStartTime = System.currentTimeMillis()
    }

    fun stopReadingTracking() {
        // A start time of 0 means no session is being tracked, so a stop without a start records
        // nothing.
        if (trackingStartTime > 0) {
            val duration = System.currentTimeMillis() - trackingStartTime
            if (duration > 1000) { // Only count if > 1 second
                // The book id is read now, so a later change to currentBookId does not move this
                // session to another book.
                val currentBookId = currentBookId
                viewModelScope.launch {
                    statisticsRepository.addReadingTime(duration, currentBookId)
                }
            }
            // The start time is reset even when a session of 1000 ms or less is dropped.
            trackingStartTime = 0
        }
    }
    // --- Text to Speech ---
    private var tts: android.speech.tts.TextToSpeech? = null
    private var isTtsReady = false

    init {
        tts = android.speech.tts.TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        if (status == android.speech.tts.TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(java.util.Locale.US)
            if (result == android.speech.tts.TextToSpeech.LANG_MISSING_DATA || result == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "TTS Language not supported")
            } else {
                isTtsReady = true
            }
        } else {
            Log.e(TAG, "TTS Initialization failed")
        }
    }

    fun playTts(text: String) {
        // Until onInit has set US English successfully, speak requests are silently ignored;
        // QUEUE_FLUSH cuts off any utterance still playing.
        if (isTtsReady) {
            tts?.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, null)
        }
    }

    override fun onCleared() {
        if (tts != null) {
            tts?.stop()
            tts?.shutdown()
        }
        exoPlayer?.pause()
        PlaybackForegroundService.stop(context)
        PlaybackPlayerRegistry.clear()
        exoPlayer?.release()
        exoPlayer = null
        super.onCleared()
    }

    private fun startServer() {
        if (!bookServer.isServerRunning()) {
            bookServer.startServer()
            _isServerReady.value = true
        } else {
            _isServerReady.value = true
        }
    }

    /**
     * Splits text into sentences using BreakIterator, with a regex fallback.
     */
    private fun splitSentences(text: String): List<String> {
        // One code point in the CJK Unified Ideographs block (U+4E00 to U+9FFF) is enough to treat
        // the whole text as Chinese for both the locale and the fallback regex.
        val isChinese = text.any { it.code in 0x4E00..0x9FFF }
        val locale = if (isChinese) Locale.CHINA else Locale.US
        val iterator = java.text.BreakIterator.getSentenceInstance(locale)
        iterator.setText(text)

        val sentences = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()

        while (end != java.text.BreakIterator.DONE) {
            // Pieces are trimmed, and pieces that are empty after trimming are dropped, so
            // whitespace between breaks never becomes a sentence.
            val sentence = text.substring(start, end).trim()
            if (sentence.isNotEmpty()) {
                sentences.add(sentence)
            }
            start = end
            end = iterator.next()
        }

        // Fallback when BreakIterator yields at most one sentence for a long text
        if (sentences.size <= 1 && text.length > 200) {
            Log.w(TAG, "splitSentences: BreakIterator produced ${sentences.size} sentences. Trying regex fallback.")
            val fallbackRegex = if (isChinese) {
                // The Chinese pattern also splits right after 。！？ with no whitespace needed,
                // because the first alternative matches at a zero-width position.
                Regex("(?<=[。！？])|(?<=[.!?])\\s+")
            } else {
                Regex("(?<=[.!?])\\s+")
            }
            val fallbackSentences = text.split(fallbackRegex)
                .map { it.trim() }
                .filter { it.isNotBlank() }

            // If the regex also gives a single piece, the BreakIterator list is returned instead.
            if (fallbackSentences.size > 1) {
                return fallbackSentences
            }
        }

        return sentences
    }

}
