package com.example.onebook.ui.viewmodel

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.SentenceAnalysis
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ReaderViewModel(
    private val phraseDao: PhraseDao,
    private val intensiveReadingDao: IntensiveReadingDao
) : ViewModel(), TextToSpeech.OnInitListener {
    private val TAG = "ReaderViewModel"

    private var currentBookId: Long? = null

    // UI State
    private val _currentChapterPath = MutableStateFlow<String?>(null)
    private val _currentIntensiveReading = MutableStateFlow<IntensiveReading?>(null)
    private val _analyzingSentenceResult = MutableStateFlow<SentenceAnalysis?>(null)
    private val _phraseAnalysisEvent = MutableSharedFlow<PhraseAnalysisEvent>()

    fun onPhraseSelected(phraseText: String) {
        viewModelScope.launch {
            // Look up the stored phrase, falling back to its lowercase form
            val phrase = phraseDao.getPhrase(phraseText) ?: phraseDao.getPhrase(phraseText.lowercase())

            // A missing phrase or blank analysis only logs; UI state is left as it was.
            if (phrase != null && !phrase.analysisJson.isNullOrBlank()) {
                try {
                    val gson = Gson()
                    val analysis = gson.fromJson(phrase.analysisJson, SentenceAnalysis::class.java)

                    _currentIntensiveReading.value = IntensiveReading(
                        id = 0L,
                        text = phrase.phrase,
                        context = phrase.contextSentence ?: "",
                        definitionCn = phrase.definitionCn ?: "",
                        analysisJson = phrase.analysisJson,
                        sourceBookId = phrase.sourceBookId,
                        sourceChapterPath = phrase.sourceChapterPath,
                        savedTime = phrase.addedTime
                    )
                    _analyzingSentenceResult.value = analysis
                    // Without replay or buffer, this emit waits for current collectors and reaches
                    // no one if none is collecting. The timestamped key makes repeated selections
                    // of one phrase differ.
                    _phraseAnalysisEvent.emit(
                        PhraseAnalysisEvent(
                            phrase.phrase,
                            phrase.contextSentence ?: "",
                            analysis,
                            "phrase-${System.currentTimeMillis()}"
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading existing phrase analysis", e)
                }
            } else {
                Log.d(TAG, "Phrase selected but not found in DB or empty analysis: $phraseText")
            }
        }
    }

    suspend fun loadSavedIntensiveReading(text: String, context: String): Boolean {
        val normalizedText = text.trim()
        // Blank or whitespace-only text returns false without touching the database.
        if (normalizedText.isBlank()) return false

        return withContext(Dispatchers.IO) {
            // Exact-text matches come first, so they win over case-insensitive ones; distinctBy
            // keeps the first copy of a duplicate id.
            val candidates = (
                intensiveReadingDao.getReadingsByText(normalizedText) +
                    intensiveReadingDao.getReadingsByTextIgnoreCase(normalizedText)
                )
                .distinctBy { it.id }

            val normalizedContext = context.trim()
            val contextLower = normalizedContext.lowercase()

            // With no current chapter set, every chapter counts as current.
            fun isFromCurrentChapter(reading: IntensiveReading): Boolean =
                _currentChapterPath.value.isNullOrBlank() ||
                    reading.sourceChapterPath == _currentChapterPath.value

            // Three tiers, first hit wins: same book, chapter and context (case-insensitive,
            // trimmed); then same book and chapter; then any candidate, even from another book. A
            // blank context matches every candidate in the first tier.
            val reading =
                candidates.firstOrNull { candidate ->
                    candidate.sourceBookId == currentBookId &&
                        isFromCurrentChapter(candidate) &&
                        (
                            normalizedContext.isBlank() ||
                                candidate.context.trim().lowercase() == contextLower
                        )
                }
                    ?: candidates.firstOrNull { candidate ->
                        candidate.sourceBookId == currentBookId &&
                            isFromCurrentChapter(candidate)
                    }
                    ?: candidates.firstOrNull()

            // A saved reading with blank analysis is treated as missing, so the stored phrase is
            // tried instead: exact text, then lowercase, then ignore-case.
            if (reading == null || reading.analysisJson.isBlank()) {
                // No usable saved reading: build one from the stored phrase instead
                val phrase =
                    phraseDao.getPhrase(normalizedText)
                        ?: phraseDao.getPhrase(normalizedText.lowercase())
                        ?: phraseDao.getPhraseIgnoreCase(normalizedText)

                if (phrase == null || phrase.analysisJson.isNullOrBlank()) {
                    return@withContext false
                }

                // Parsing runs before any state is set, so malformed JSON returns false and leaves
                // the current reading and analysis unchanged.
                return@withContext runCatching {
                    val analysis = Gson().fromJson(phrase.analysisJson, SentenceAnalysis::class.java)
                    val fallbackReading =
                        IntensiveReading(
                            id = 0L,
                            text = phrase.phrase,
                            context = phrase.contextSentence ?: normalizedContext,
                            definitionCn = phrase.definitionCn ?: "",
                            analysisJson = phrase.analysisJson,
                            sourceBookId = phrase.sourceBookId,
                            sourceChapterPath = phrase.sourceChapterPath,
                            savedTime = phrase.addedTime
                        )
                    _currentIntensiveReading.value = fallbackReading
                    _analyzingSentenceResult.value = analysis
                    true
                }.getOrDefault(false)
            }
            // Same rule: state changes only after the JSON parses.
            runCatching {
                val analysis = Gson().fromJson(reading.analysisJson, SentenceAnalysis::class.java)
                _currentIntensiveReading.value = reading
                _analyzingSentenceResult.value = analysis
                true
            }.getOrElse {
                false
            }
        }
    }

}
