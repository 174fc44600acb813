package com.example.onebook.ui.viewmodel

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.BookDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.dao.ReadingProgressDao
import com.example.onebook.data.local.dao.VocabularyDao
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.WordDefinition
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ReaderViewModel(
    private val bookDao: BookDao,
    private val vocabularyDao: VocabularyDao,
    private val readingProgressDao: ReadingProgressDao,
    private val phraseDao: PhraseDao
) : ViewModel(), TextToSpeech.OnInitListener {

    private val TAG = "ReaderViewModel"

    /**
     * Stays null until a book is set, which makes saveReadingProgress a no-op.
     */
    private var currentBookId: Long? = null
    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())
    private val _currentChapterIndex = MutableStateFlow(0)
    private val _currentChapterPath = MutableStateFlow<String?>(null)
    private val _currentIntensiveReading = MutableStateFlow<IntensiveReading?>(null)
    private val _highlightedTextId = MutableStateFlow<String?>(null)

    // Word Lookup
    private val _analyzingWordText = MutableStateFlow<String?>(null)     // analyzing small words (vocabulary)
    private val _analyzingWord = MutableStateFlow<WordDefinition?>(null)
    // Sentence Analysis
    private val _showSavedVocabularyEvent = MutableSharedFlow<Pair<Vocabulary, String>>() // Vocabulary, lookupId
    private val _analyzingSentenceResult = MutableStateFlow<SentenceAnalysis?>(null) // Streamed result

    // Events
    private val _phraseAnalysisEvent = MutableSharedFlow<PhraseAnalysisEvent>()

    fun saveReadingProgress(percent: Float, locator: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "saveReadingProgress: Starting save... percent=$percent")
                // Nothing is saved until a book and a chapter path are both set.
                val bookId = currentBookId ?: return@launch
                val chapterPath = _currentChapterPath.value ?: return@launch
                val chapterIndex = _currentChapterIndex.value
                val totalChapters = _chapters.value.size

                val progress = ReadingProgress(
                    bookId = bookId,
                    chapterPath = chapterPath,
                    chapterIndex = chapterIndex,
                    progressPercentage = percent,
                    locatorJson = locator,
                    lastReadTime = System.currentTimeMillis()
                )
                // 1. Save Chapter Progress
                readingProgressDao.saveProgress(progress)

                // 2. Save Book Progress
                bookDao.updateLastReadTime(bookId, System.currentTimeMillis())

                // Guards the division. With no chapters loaded, only the chapter row and the
                // last-read time are written.
                if (totalChapters > 0) {
                    // Calculate overall percentage
                    val overallProgress = (chapterIndex + percent) / totalChapters
                    // Clamped because the sum can leave 0..1 if percent is outside 0..1 or the
                    // index is past the loaded list.
                    val clampedProgress = overallProgress.coerceIn(0f, 1f)

                    // Update Book table
                    bookDao.updateReadingProgress(bookId, clampedProgress, chapterIndex)
                    Log.d(TAG, "saveReadingProgress: Saved successfully. Overall progress: $clampedProgress")
                } else {
                    Log.d(TAG, "saveReadingProgress: Saved successfully (no chapters loaded).")
                }

            } catch (e: Exception) {
                // A failing DAO call skips every later write in this save and is only logged.
                Log.e(TAG, "saveReadingProgress: Error saving", e)
            }
        }
    }

    fun playTestSound() {
        playTts("This is a test sound.")
    }

    fun onWordSelected(
        word: String,
        context: String,
        lookupId: String,
    ) {
        Log.d("ReaderDebug", "onWordSelected called: word='$word', context='$context', lookupId='$lookupId'")

        viewModelScope.launch {
            // The previous definition is cleared so a stale result is not shown for the new
            // selection.
            _highlightedTextId.value = lookupId
            _analyzingWord.value = null

            // Check if already saved (Search in Global Database, ignore context)
            val currentBook = _currentChapterPath.value
            
            // Optimization: Don't query DB if text contains spaces (it's a phrase, not a word)
            val existingWord = if (!word.contains(" ")) {
                // Check exact match first, then fallback to lowercase
                vocabularyDao.getVocabularyByWord(word) ?: vocabularyDao.getVocabularyByWord(word.lowercase())
            } else {
                null
            }

            val existingPhrase = if (word.contains(" ")) {
                phraseDao.getPhrase(word) ?: phraseDao.getPhrase(word.lowercase())
            } else {
                null
            }

            Log.d("ReaderDebug", "DB Check Result (Global Scoped): existingWord=${existingWord?.word}, existingPhrase=${existingPhrase?.phrase}")

            // A saved word wins and ends the lookup without any analysis.
            if (existingWord != null) {
                // If already saved -> Show Status
                _showSavedVocabularyEvent.emit(existingWord to lookupId)
                return@launch
            }

            if (existingPhrase != null) {
                // A phrase with blank JSON falls through to the analysis below.
                if (!existingPhrase.analysisJson.isNullOrBlank()) {
                    Log.d("ReaderDebug", "Path: Existing Phrase found with JSON. Parsing...")
                    // Reuse the stored analysis and show it through phraseAnalysisEvent.

                    try {
                        val analysis = Gson().fromJson(existingPhrase.analysisJson, SentenceAnalysis::class.java)
                        val heavyRecord = com.example.onebook.data.local.entities.IntensiveReading(
                            id = 0L,
                            content = existingPhrase.phrase,
                            originContext = existingPhrase.contextSentence ?: "",
                            definitionCn = existingPhrase.definitionCn ?: "",
                            analysisJson = existingPhrase.analysisJson,
                            sourceBookId = existingPhrase.sourceBookId,
                            sourceChapterPath = existingPhrase.sourceChapterPath,
                            createdAt = existingPhrase.addedTime
                        )

                        // State is set before the event is emitted, so collectors reacting to it
                        // read the matching record and analysis.
                        _currentIntensiveReading.value = heavyRecord
                        _analyzingSentenceResult.value = analysis

                        // The caller's context is preferred; the stored sentence is used only when
                        // that context is blank.
                        val ctx = if (context.isBlank()) existingPhrase.contextSentence ?: "" else context

                        _phraseAnalysisEvent.emit(
                            PhraseAnalysisEvent(
                                text = word,
                                context = ctx,
                                analysis = analysis,
                                lookupId = lookupId
                            )
                        )

                        Log.d("ReaderDebug", "Path: Phrase JSON parsed successfully. Emitted event.")
                        return@launch

                    } catch (e: Exception) {
                        // Unparseable stored JSON is treated like a missing analysis and falls
                        // back to a fresh one.
                        Log.e("ReaderDebug", "Path: JSON parsing failed. Fallback to analysis.", e)
                        // Fallback to analysis if parsing fails
                        _analyzingWordText.value = word
                        analyzeWord(word, context, lookupId)
                        return@launch
                    }
                }

                // Note: If existingPhrase exists but has no JSON, we fall through to analyzeWord().
            }

            // Not saved yet -> run the analysis
            Log.d("ReaderDebug", "Path: Not found in DB or empty JSON. Starting Analysis.")
            _analyzingWordText.value = word
            analyzeWord(word, context, lookupId)
        }
    }

    fun onSavedVocabularyClicked(lookupId: String) {
        viewModelScope.launch {
            // An empty lookup id does nothing.
            if (lookupId.isNotEmpty()) {
                // The flow keeps collecting after a match. Every later emission of the phrase list
                // repeats the search and can emit the event again for as long as the ViewModel
                // lives.
                phraseDao.getAllPhrasesFlow().collectLatest { phrases ->
                    val savedWord = phrases.find { it.phrase == lookupId }
                    if (savedWord != null && !savedWord.analysisJson.isNullOrBlank()) {
                        try {
                            val analysis = Gson().fromJson(savedWord.analysisJson, SentenceAnalysis::class.java)

                            // Consolidate words with their translations
                            val updatedWords = analysis.words.map { lexisItem ->
                                // First translation whose lexis contains the word
                                val correspondingTranslation = analysis.translations.firstOrNull {
                                    // This is a case-insensitive substring test, so "run" also
                                    // matches a lexis of "running out". Only the first hit is
                                    // used.
                                    it.lexis.contains(lexisItem.original, ignoreCase = true)
                                }

                                if (correspondingTranslation != null) {
                                    lexisItem.copy(localMeaning = correspondingTranslation.meaning)
                                } else {
                                    // Fallback to the main translated meaning
                                    lexisItem.copy(localMeaning = analysis.translatedText)
                                }
                            }
                            val updatedAnalysis = analysis.copy(words = updatedWords)

                            // A missing source book becomes -1 and a missing chapter path becomes
                            // empty.
                            _currentIntensiveReading.value = IntensiveReading(
                                content = savedWord.phrase,
                                originContext = savedWord.contextSentence ?: "",
                                definitionCn = savedWord.definitionCn ?: "",
                                analysisJson = savedWord.analysisJson,
                                sourceBookId = savedWord.sourceBookId ?: -1L,
                                sourceChapterPath = savedWord.sourceChapterPath ?: "",
                                createdAt = savedWord.addedTime
                            )
                            _analyzingSentenceResult.value = updatedAnalysis

                            // Trigger event to show explanation list
                            _phraseAnalysisEvent.emit(
                                PhraseAnalysisEvent(
                                    text = savedWord.phrase,
                                    context = savedWord.contextSentence ?: "",
                                    analysis = updatedAnalysis,
                                    lookupId = lookupId
                                )
                            )
                        } catch (e: Exception) {
                            Log.e("ReaderDebug", "Error parsing saved phrase analysis", e)
                        }
                        // This only ends the handling of the current list, not the collection.
                        return@collectLatest
                    }
                }
            }
        }
    }

}
