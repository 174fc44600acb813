/*
 * Exposes saved words and saved phrases as state flows of Vocabulary, so one list type can show
 * either kind, and speaks text through a TextToSpeech engine that the view model owns. Phrases are
 * copied field by field into Vocabulary with isPhrase set, and deletion reverses that copy to
 * rebuild a Phrase. Deleting a phrase also removes the intensive-reading notes whose text matches
 * it and clears the stored subtitle translation each note points to. Speech works only after
 * onInit reports success with US English, and onCleared shuts the engine down.
 */
package com.example.onebook.ui.viewmodel

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.dao.SubtitleMetadataDao
import com.example.onebook.data.local.dao.VocabularyDao
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.Vocabulary
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class VocabularyViewModel @Inject constructor(
    private val vocabularyDao: VocabularyDao,
    private val phraseDao: PhraseDao,
    private val intensiveReadingDao: IntensiveReadingDao,
    private val subtitleMetadataDao: SubtitleMetadataDao,
    @ApplicationContext private val context: Context
) : ViewModel(), TextToSpeech.OnInitListener {

    /**
     * The engine is created during construction with this view model as listener, so onInit
     * arrives later and asynchronously; until then playTts does nothing.
     */
    private var tts: TextToSpeech? = TextToSpeech(context, this)
    private var isTtsReady = false

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(Locale.US)
            // If initialisation failed, or setLanguage reports missing data or an unsupported
            // language, isTtsReady stays false and every later playTts call is silently dropped.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                isTtsReady = true
            }
        }
    }

    fun playTts(text: String) {
        if (isTtsReady) {
            // QUEUE_FLUSH drops any utterance still playing or queued, so a second request
            // interrupts the first instead of waiting behind it.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }
    }

    override fun onCleared() {
        // Stop comes before shutdown so speech in progress halts before the engine is released
        // with the view model.
        tts?.stop()
        tts?.shutdown()
        super.onCleared()
    }

    /**
     * Lazily starts collecting the DAO flow at the first subscriber and keeps collecting until
     * viewModelScope is cancelled; readers see an empty list until the first query result arrives.
     */
    val words: StateFlow<List<Vocabulary>> = vocabularyDao.getAllVocabularies()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val phrases: StateFlow<List<Vocabulary>> = phraseDao.getAllPhrases()
        .map { list ->
            list.map { phrase ->
                Vocabulary(
                    id = phrase.id,
                    word = phrase.phrase,
                    phonetic = phrase.phonetic,
                    partOfSpeech = phrase.partOfSpeech,
                    definitionCn = phrase.definitionCn,
                    definitionEn = phrase.definitionEn,
                    contextSentence = phrase.contextSentence,
                    difficulty = phrase.difficulty,
                    category = phrase.category,
                    sourceBookId = phrase.sourceBookId,
                    sourceChapterPath = phrase.sourceChapterPath,
                    sourceVideoId = phrase.sourceVideoId,
                    sourceStartTime = phrase.sourceStartTime,
                    analysisJson = phrase.analysisJson,
                    addedTime = phrase.addedTime,
                    reviewCount = phrase.reviewCount,
                    masteryLevel = phrase.masteryLevel
                ).apply {
                    // The flag is set after construction rather than passed in; it records the
                    // item's origin, which deleteVocabulary needs as its isPhrase argument to pick
                    // the right table.
                    isPhrase = true
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun deleteVocabulary(vocabulary: Vocabulary, isPhrase: Boolean) {
        viewModelScope.launch {
            if (isPhrase) {
                // Every field, including id, is copied back so the rebuilt Phrase matches the
                // stored row.
                phraseDao.deletePhrase(
                    Phrase(
                        id = vocabulary.id,
                        phrase = vocabulary.word,
                        phonetic = vocabulary.phonetic,
                        partOfSpeech = vocabulary.partOfSpeech,
                        definitionCn = vocabulary.definitionCn,
                        definitionEn = vocabulary.definitionEn,
                        contextSentence = vocabulary.contextSentence,
                        difficulty = vocabulary.difficulty,
                        category = vocabulary.category,
                        sourceBookId = vocabulary.sourceBookId,
                        sourceChapterPath = vocabulary.sourceChapterPath,
                        sourceVideoId = vocabulary.sourceVideoId,
                        sourceStartTime = vocabulary.sourceStartTime,
                        analysisJson = vocabulary.analysisJson,
                        addedTime = vocabulary.addedTime,
                        reviewCount = vocabulary.reviewCount,
                        masteryLevel = vocabulary.masteryLevel
                    )
                )
                // 查找关联的精读笔记并删除，释放翻译锁定
                val readings = intensiveReadingDao.getReadingsByText(vocabulary.word)
                // For each matching note, its subtitle translation is cleared first and the note
                // itself is deleted afterwards.
                readings.forEach { reading ->
                    val vid = reading.videoId
                    val st = reading.startTime
                    // A note without both a video id and a start time has no subtitle line to
                    // unlock, so it is only deleted.
                    if (vid != null && st != null) {
                        val meta = subtitleMetadataDao.getMetadata(vid, st)
                        if (meta != null) {
                            // Clearing the translation unlocks that subtitle line for translation
                            // again.
                            subtitleMetadataDao.insertOrUpdate(meta.copy(translation = null, lastModified = System.currentTimeMillis()))
                        }
                    }
                    // The note is deleted whether or not subtitle metadata was found.
                    intensiveReadingDao.deleteIntensiveReading(reading)
                }
            } else {
                // Deleting a plain word touches neither reading notes nor subtitle metadata.
                vocabularyDao.deleteVocabulary(vocabulary)
            }
        }
    }
}
