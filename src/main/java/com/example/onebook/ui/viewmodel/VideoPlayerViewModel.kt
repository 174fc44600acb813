/*
 * Backs a video player screen with subtitles. It holds the current video id, per-line subtitle
 * metadata, a word-lookup popup, sentence analysis with notes, and a whole-transcript analysis,
 * each exposed as a read-only StateFlow over a private mutable one. Most actions launch a
 * coroutine in viewModelScope that reads or writes through the injected DAOs or calls
 * SiliconFlowService, then publishes the outcome to those flows. Actions tied to a video read
 * _currentVideoId and return without doing anything while it is null, so setVideoId must run
 * before them. Authentication failures become a message in authError, and the TTS engine is
 * created at construction and shut down in onCleared.
 */
package com.example.onebook.ui.viewmodel

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.dao.ShadowingRecordDao
import com.example.onebook.data.local.dao.SubtitleMetadataDao
import com.example.onebook.data.local.dao.VocabularyDao
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.ShadowingRecord
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.UserNote
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.data.remote.AuthException
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.remote.SubtitleAnalysisResult
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.SubtitleItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Hilt supplies every constructor argument, and the Context is the application context, which
 * TextToSpeech below is created with. Members marked internal rather than private can be reached
 * from other code in the same module.
 */
@HiltViewModel
class VideoPlayerViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val nlpManager: NLPManager,
    internal val siliconFlowService: SiliconFlowService,
    internal val vocabularyDao: VocabularyDao,
    internal val phraseDao: PhraseDao,
    internal val subtitleMetadataDao: SubtitleMetadataDao,
    private val shadowingRecordDao: ShadowingRecordDao,
    internal val intensiveReadingDao: IntensiveReadingDao,
    private val settingsRepository: SettingsRepository,
    private val statisticsRepository: StatisticsRepository
) : ViewModel(), TextToSpeech.OnInitListener {

    private val TAG = "VideoPlayerViewModel"

    /**
     * Null until init creates it. A non-null value does not mean the engine is usable; isTtsReady
     * records that after onInit runs.
     */
    private var tts: TextToSpeech? = null

    /**
     * Kotlin runs init blocks and property initializers in the order written, so the properties
     * declared below this block are not yet initialized while it runs.
     */
    init {
        viewModelScope.launch {
            // collectLatest applies the service configuration again on every settings emission and
            // abandons an unfinished apply when newer settings arrive. The collection lasts as
            // long as viewModelScope.
            settingsRepository.readerSettings.collectLatest { settings ->
                applySiliconFlowConfig(settings)
            }
        }
        viewModelScope.launch {
            // Started in a separate coroutine, so a suspension inside init does not delay the
            // TextToSpeech creation below.
            nlpManager.init()
        }
        // Passing this registers onInit as the callback. The engine reports whether it is ready
        // through that callback, not from this constructor call.
        tts = TextToSpeech(context, this)
    }

    /**
     * Holds a user-facing message built from AuthException text by the subtitle update, sentence
     * analysis and word lookup paths. It stays set until clearAuthError resets it to null.
     */
    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()
    
    /**
     * Has no replay and no buffer, so emit waits for active collectors. If none is subscribed, the
     * event is dropped rather than kept for a later collector.
     */
    private val _navigateToSettingsEvent = MutableSharedFlow<Unit>()
    val navigateToSettingsEvent = _navigateToSettingsEvent.asSharedFlow()

    fun clearAuthError() {
        _authError.value = null
    }
    
    /**
     * One popup for one clicked word. It starts with isLoading true and no definition, and
     * onWordClicked later fills in definition and isCollected by copying it. startTime is the
     * subtitle line's start time, which toggleCollect passes on.
     */
    data class WordPopupState(
        val word: String,
        val contextSentence: String,
        val definition: WordDefinition? = null,
        val isCollected: Boolean = false,
        val isLoading: Boolean = true,
        val startTime: Long? = null
    )

    internal val _popupState = MutableStateFlow<WordPopupState?>(null)
    val popupState = _popupState.asStateFlow()

    /**
     * Merges both tables into one set of strings, so the UI can test membership for single words
     * and phrases alike; a string present in both tables appears once. WhileSubscribed(5000) keeps
     * the DAO queries alive for five seconds after the last collector leaves, so a short gap does
     * not restart them.
     */
    val collectedWords = combine(
        vocabularyDao.getAllVocabularies(),
        phraseDao.getAllPhrases()
    ) { vocabs: List<Vocabulary>, phrases: List<Phrase> ->
        (vocabs.map { it.word } + phrases.map { it.phrase }).toSet()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Drives subtitleMetadata and is read by every video-scoped action. Only setVideoId writes it.
     */
    private val _currentVideoId = MutableStateFlow<Long?>(null)
    
    /**
     * flatMapLatest drops the previous video's query as soon as the id changes, so rows from two
     * videos are never mixed in one map.
     */
    val subtitleMetadata = _currentVideoId.flatMapLatest { videoId: Long? ->
        if (videoId == null) {
            flowOf(emptyMap<Long, SubtitleMetadata>())
        } else {
            // Keyed by startTime so the UI can find a line's metadata by its start. If two rows
            // share a startTime, associateBy keeps the later one in the list.
            subtitleMetadataDao.getMetadataForVideo(videoId).map { list: List<SubtitleMetadata> ->
                list.associateBy { it.startTime }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // Intensive Reading State
    private val _analyzingSentenceResult = MutableStateFlow<SentenceAnalysis?>(null)
    val analyzingSentenceResult = _analyzingSentenceResult.asStateFlow()

    /**
     * Set by analyzeSubtitle when a saved reading exists. It is cleared at the start of each
     * analysis, by clearIntensiveReading and by deleteIntensiveReading, and currentNotes is
     * derived from it.
     */
    internal val _currentIntensiveReading = MutableStateFlow<IntensiveReading?>(null)
    val currentIntensiveReading = _currentIntensiveReading.asStateFlow()

    // Dynamic notes flow derived from currentIntensiveReading
    val currentNotes = _currentIntensiveReading.map { reading: IntensiveReading? ->
        if (reading?.notesJson.isNullOrEmpty()) {
            // A null reading and a reading whose notesJson is null or empty both give an empty
            // list.
            emptyList<UserNote>()
        } else {
            // Malformed notesJson yields an empty list instead of failing the flow, so one bad row
            // does not stop later readings from producing notes.
            try {
                // The anonymous TypeToken subclass keeps the generic List<UserNote> type at
                // runtime, which Gson needs in order to build UserNote elements rather than
                // untyped maps.
                val type = object : TypeToken<List<UserNote>>() {}.type
                Gson().fromJson<List<UserNote>>(reading?.notesJson, type)
            } catch (e: Exception) {
                emptyList<UserNote>()
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * True from the start of an analyzeSubtitle job until it finishes, and forced back to false by
     * clearIntensiveReading.
     */
    private val _intensiveReadingLoading = MutableStateFlow(false)
    val intensiveReadingLoading = _intensiveReadingLoading.asStateFlow()

    internal val _entities = MutableStateFlow<List<String>>(emptyList())
    val entities = _entities.asStateFlow()

    // Analysis State
    sealed class AnalysisState {
        object Idle : AnalysisState()
        object Loading : AnalysisState()
        data class Success(val result: SubtitleAnalysisResult) : AnalysisState()
        data class Error(val message: String) : AnalysisState()
    }

    /**
     * analyzeSubtitles moves this from Loading to Success or Error. An empty subtitle list goes
     * straight to Error without passing through Loading.
     */
    private val _analysisState = MutableStateFlow<AnalysisState>(AnalysisState.Idle)
    val analysisState = _analysisState.asStateFlow()

    fun resetAnalysisState() {
        _analysisState.value = AnalysisState.Idle
    }

    /**
     * Zero means no session is running. startVideoTracking sets it to the wall-clock time, and
     * stopVideoTracking resets it.
     */
    private var trackingStartTime = 0L

    /**
     * Calling this again before stopVideoTracking replaces the earlier start time, so only the
     * latest interval is counted.
     */
    fun startVideoTracking() {
        trackingStartTime = System.currentTimeMillis()
    }

    /**
     * Does nothing without a prior start. For example, a start at 10,000 ms and a stop at 10,800
     * ms give 800 ms, which is not recorded; a stop at 12,500 ms gives 2,500 ms, which is added to
     * the reading time.
     */
    fun stopVideoTracking() {
        if (trackingStartTime > 0) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - trackingStartTime
            if (duration > 1000) { // Only track if > 1s
                viewModelScope.launch {
                    statisticsRepository.addReadingTime(duration)
                }
            }
            // Reset even when the interval was too short to record, so a second stop cannot count
            // the same interval again.
            trackingStartTime = 0L
        }
    }

    fun setVideoId(id: Long) {
        // Switches subtitleMetadata to the new video's rows. Setting the same id again has no
        // effect, because StateFlow skips equal values.
        _currentVideoId.value = id
    }

    /**
     * A line with no metadata row yet gets a new row marked as collected. An existing row has its
     * flag flipped and lastModified refreshed, and its other fields, such as the recording path,
     * are kept.
     */
    fun toggleSubtitleCollection(startTime: Long) {
        val videoId = _currentVideoId.value ?: return
        viewModelScope.launch {
            val current = subtitleMetadataDao.getMetadata(videoId, startTime)
            val newCollectedState = !(current?.isCollected ?: false)
            subtitleMetadataDao.insertOrUpdate(
                current?.copy(isCollected = newCollectedState, lastModified = System.currentTimeMillis())
                    ?: SubtitleMetadata(
                        videoId = videoId,
                        startTime = startTime,
                        isCollected = newCollectedState
                    )
            )
        }
    }

    /**
     * Stores the path in the line's metadata and also adds a shadowing record with score 0. The
     * record's sentenceIndex is the line's start time converted to Int.
     */
    fun saveRecording(startTime: Long, path: String, translation: String?) {
        val videoId = _currentVideoId.value ?: return
        viewModelScope.launch {
            val current = subtitleMetadataDao.getMetadata(videoId, startTime)
            subtitleMetadataDao.insertOrUpdate(
                current?.copy(recordingPath = path, lastModified = System.currentTimeMillis())
                    ?: SubtitleMetadata(
                        videoId = videoId,
                        startTime = startTime,
                        recordingPath = path
                    )
            )
            
            shadowingRecordDao.insertRecord(
                ShadowingRecord(
                    videoId = videoId,
                    sentenceIndex = startTime.toInt(),
                    audioPath = path,
                    translation = translation,
                    score = 0
                )
            )
        }
    }

    /**
     * Clears the path in the database before removing the file, using the path read beforehand
     * into current. If the line has no metadata row, nothing happens, and a file that no longer
     * exists is skipped.
     */
    fun deleteRecording(startTime: Long) {
        val videoId = _currentVideoId.value ?: return
        viewModelScope.launch {
            val current = subtitleMetadataDao.getMetadata(videoId, startTime)
            if (current != null) {
                // Delete from DB (set null)
                subtitleMetadataDao.insertOrUpdate(
                    current.copy(recordingPath = null, lastModified = System.currentTimeMillis())
                )
                
                // Delete file if exists
                current.recordingPath?.let { path ->
                    val file = File(path)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        }
    }
    
    /**
     * Translation runs before the write, so a failed translation leaves the file untouched and
     * onComplete is not called; neither is it after a failed write. The stored text is the English
     * line, a newline, then the translation.
     */
    fun updateSubtitleText(subtitlePath: String, item: SubtitleItem, newEnglishText: String, onComplete: () -> Unit) {
        viewModelScope.launch {
            try {
                // Re-translate
                val translatedText = siliconFlowService.translateText(newEnglishText)

                // Write to file in IO context
                val newText = "$newEnglishText\n$translatedText"
                // replaceSubtitleText runs on the IO dispatcher because it writes the subtitle
                // file. onComplete then runs back on the main dispatcher that viewModelScope uses.
                withContext(Dispatchers.IO) {
                    replaceSubtitleText(subtitlePath, item, newText)
                }
                
                onComplete()
            } catch (e: Exception) {
                Log.e(TAG, "Error updating subtitle text", e)
                // Only an AuthException reaches the user, through authError; any other failure is
                // only logged.
                if (e is AuthException) {
                    _authError.value = "AI API Key Error: ${e.message}"
                }
            }
        }
    }

    /**
     * Holds the running sentence analysis so the next call can cancel it.
     */
    private var analyzeJob: Job? = null

    /**
     * Cancels a request still running for another line and clears the previous result first, so
     * the panel never shows another line's analysis. A saved reading is used instead of the
     * network; if its JSON cannot be parsed, the reading stays and the analysis stays null.
     */
    fun analyzeSubtitle(subtitle: SubtitleItem) {
        val videoId = _currentVideoId.value ?: return
        analyzeJob?.cancel()
        analyzeJob = viewModelScope.launch {
            _intensiveReadingLoading.value = true
            _analyzingSentenceResult.value = null
            _currentIntensiveReading.value = null

            // Check if already saved
            val savedReading: IntensiveReading? = intensiveReadingDao.getIntensiveReading(videoId, subtitle.startTime)
            if (savedReading != null) {
                _currentIntensiveReading.value = savedReading
                try {
                    val analysis = Gson().fromJson(savedReading.analysisJson, SentenceAnalysis::class.java)
                    _analyzingSentenceResult.value = analysis
                } catch (e: Exception) {
                    // Keep the saved reading even if its analysis can't be parsed
                }
            } else {
                try {
                    val analysis: SentenceAnalysis? = siliconFlowService.analyzeSentence(subtitle.text, "")
                    // A null result leaves the analysis null once loading ends, so the panel shows
                    // nothing rather than an error.
                    if (analysis != null) {
                        _analyzingSentenceResult.value = analysis
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so that a cancel for a newer line stops this job
                    // instead of being logged as an error. The loading reset below is then
                    // skipped, and the newer job sets the flag again itself.
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Error analyzing subtitle", e)
                    if (e is AuthException) {
                        _authError.value = "AI API Key Error: ${e.message}"
                    }
                }
            }
            // Reached on every path but cancellation, since both branches catch their other
            // exceptions.
            _intensiveReadingLoading.value = false
        }
    }

    /**
     * analyzeJob is left running, so a job still in flight can set these values again when it
     * finishes.
     */
    fun clearIntensiveReading() {
        _analyzingSentenceResult.value = null
        _currentIntensiveReading.value = null
        _intensiveReadingLoading.value = false
    }

    /**
     * The video id is captured before the launch, so a video change during the save does not alter
     * which video the reading is stored under. With no video set, the method returns silently.
     */
    fun saveIntensiveReading(text: String, contextStr: String, analysis: SentenceAnalysis, startTime: Long) {
        val videoId = _currentVideoId.value ?: return
        viewModelScope.launch {
            saveIntensiveReadingSuspend(
                analysis = analysis,
                subtitleText = text,
                context = contextStr,
                videoId = videoId,
                startTime = startTime
            )
        }
    }

    /**
     * Deletes the reading, then removes the phrase whose text equals the reading's originalText
     * and clears the line's collected flag; the UI sees both changes through collectedWords and
     * subtitleMetadata. The current reading is cleared without checking that it is the one
     * deleted, and the metadata step is skipped when videoId or startTime is null.
     */
    fun deleteIntensiveReading(reading: IntensiveReading) {
        viewModelScope.launch {
            intensiveReadingDao.deleteIntensiveReading(reading)
            _currentIntensiveReading.value = null
            
            // Also delete the phrase entry associated with this reading
            val phrase = phraseDao.getPhrase(reading.originalText)
            if (phrase != null) {
                phraseDao.deletePhrase(phrase)
            }

            // Update subtitle collection status
            val videoId = reading.videoId
            val startTime = reading.startTime
            if (videoId != null && startTime != null) {
                val current = subtitleMetadataDao.getMetadata(videoId, startTime)
                if (current != null) {
                    subtitleMetadataDao.insertOrUpdate(
                        current.copy(isCollected = false, lastModified = System.currentTimeMillis())
                    )
                }
            }
        }
    }

    /**
     * Each note action launches its own coroutine with the reading object the caller passes.
     * Nothing here orders concurrent calls once they suspend.
     */
    fun addNoteToIntensiveReading(reading: IntensiveReading, content: String) {
        viewModelScope.launch {
            addUserNote(reading, content)
        }
    }

    fun updateNoteInReading(reading: IntensiveReading, noteId: String, content: String) {
        viewModelScope.launch {
            replaceNoteInReading(
                reading = reading,
                noteId = noteId,
                content = content
            )
        }
    }

    fun deleteNoteFromReading(reading: IntensiveReading, noteId: String) {
        viewModelScope.launch {
            deleteUserNote(reading, noteId)
        }
    }

    // TTS / Word Lookup Logic
    private var isTtsReady = false

    /**
     * Called by TextToSpeech once the engine is set up. Readiness needs both a successful start
     * and US English being available; otherwise the flag stays false and speak only logs a
     * warning.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(Locale.US)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "onInit: TTS Language not supported")
            } else {
                isTtsReady = true
                Log.d(TAG, "onInit: TTS Initialized successfully")
            }
        } else {
            Log.e(TAG, "onInit: TTS Initialization failed")
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so clicking a new word interrupts the
     * previous one.
     */
    fun speak(text: String) {
        if (isTtsReady) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            Log.w(TAG, "speak: TTS not ready")
        }
    }

    /**
     * Holds the running word lookup so the next click can cancel it.
     */
    private var lookupJob: Job? = null

    /**
     * The popup opens in its loading state before any lookup, and a lookup still running for an
     * earlier word is cancelled. Text without a space is looked up in vocabulary, text with a
     * space in phrases, and the API is used only when neither has it. The result is applied by
     * copying the current popup, so a popup dismissed meanwhile stays dismissed.
     */
    fun onWordClicked(word: String, sentence: String, startTime: Long) {
        // 1. Initialize popup state immediately
        _popupState.value = WordPopupState(
            word = word,
            contextSentence = sentence,
            isLoading = true,
            startTime = startTime
        )

        // 2. Speak immediately
        speak(word)

        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            // 3. Check local database
            val localVocabByWord = vocabularyDao.getVocabularyByWord(word)
            // The phrase table is queried only when the word is not found in vocabulary, because
            // || stops at the first true operand.
            val isCollected = localVocabByWord != null || phraseDao.getPhrase(word) != null

            var definition: WordDefinition? = null

            // Try local fetch
            if (!word.contains(" ")) {
                // For example, "apple" is looked up in vocabulary and "give up" in phrases. Any
                // null field on the entity becomes an empty string in the definition.
                val entity = vocabularyDao.getVocabularyByWord(word)
                if (entity != null) {
                    definition = WordDefinition(
                        phonetic = entity.phonetic ?: "",
                        partOfSpeech = entity.partOfSpeech ?: "",
                        definitionCn = entity.definitionCn ?: "",
                        definitionEn = entity.definitionEn ?: "",
                        difficulty = entity.difficulty ?: "",
                        category = entity.category ?: ""
                    )
                }
            } else {
                val entity = phraseDao.getPhrase(word)
                if (entity != null) {
                    definition = WordDefinition(
                        phonetic = entity.phonetic ?: "",
                        partOfSpeech = entity.partOfSpeech ?: "",
                        definitionCn = entity.definitionCn ?: "",
                        definitionEn = entity.definitionEn ?: "",
                        difficulty = entity.difficulty ?: "",
                        category = entity.category ?: ""
                    )
                }
            }

            // Fallback to API if definition is still null
            if (definition == null) {
                try {
                    // The network fallback also receives the context sentence. A null result or
                    // any failure other than cancellation leaves the popup without a definition,
                    // but loading still ends.
                    definition = siliconFlowService.lookupWord(word, sentence)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Error looking up word", e)
                    if (e is AuthException) {
                        _authError.value = "AI API Key Error: ${e.message}"
                    }
                    // definition remains null
                }
            }

            // Update popup state
            _popupState.value = _popupState.value?.copy(
                definition = definition,
                isCollected = isCollected,
                isLoading = false
            )
        }
    }

    /**
     * Needs an open popup with a loaded definition and returns if either is missing. All values
     * are read on the calling thread before the IO coroutine starts, so a popup dismissed
     * meanwhile does not change what is toggled. The video id may be null and is passed on as it
     * is.
     */
    fun toggleCollect() {
        val currentState = _popupState.value ?: return
        val word = currentState.word
        val sentence = currentState.contextSentence
        val definition = currentState.definition ?: return
        val videoId = _currentVideoId.value
        val startTime = currentState.startTime

        viewModelScope.launch(Dispatchers.IO) {
            toggleCollectWord(
                word = word,
                currentState = currentState,
                definition = definition,
                sentence = sentence,
                videoId = videoId,
                startTime = startTime
            )
        }
    }

    fun dismissPopup() {
        _popupState.value = null
    }

    /**
     * Stops any speech before releasing the engine. tts itself is not set back to null.
     */
    override fun onCleared() {
        super.onCleared()
        tts?.stop()
        tts?.shutdown()
    }

    /**
     * Sends all lines as one text in a single request, joined with newline characters. For
     * example, lines "Hi" and "Bye" become "Hi", a newline, then "Bye". An empty list is rejected
     * before any request is made.
     */
    fun analyzeSubtitles(subtitles: List<SubtitleItem>) {
        if (subtitles.isEmpty()) {
            _analysisState.value = AnalysisState.Error("No subtitles available to analyze.")
            return
        }

        viewModelScope.launch {
            _analysisState.value = AnalysisState.Loading
            val fullText = subtitles.joinToString("\n") { it.text }

            try {
                val result: SubtitleAnalysisResult? =
                    siliconFlowService.analyzeSubtitleContent(fullText)
                if (result != null) {
                    _analysisState.value = AnalysisState.Success(result)
                } else {
                    _analysisState.value = AnalysisState.Error("Analysis failed. Please try again.")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error analyzing subtitles", e)
                _analysisState.value = AnalysisState.Error("Analysis failed: ${e.message}")
                // Any failure, not only an authentication one, sets Error and then sends the
                // settings navigation event. The event is lost if nothing is collecting it at that
                // moment.
                _navigateToSettingsEvent.emit(Unit)
            }
        }
    }

    // Log all collected data for debugging
    fun logAllVocabulary() {
        viewModelScope.launch {
            // Takes only the first emission of the table and then stops collecting. A flow that
            // completes without emitting gives an empty list.
            val vocabList = vocabularyDao.getAllVocabularies().firstOrNull() ?: emptyList()
            Log.d(TAG, "=== ALL VOCABULARY DATA (${vocabList.size} items) ===")
            for (vocab in vocabList) {
                // Collected is logged as true for every row without reading any field of the row.
                Log.d(TAG, "Word: ${vocab.word}, Definition: ${vocab.definitionCn}, Collected: true")
            }
            Log.d(TAG, "===========================================")
        }
    }

    fun analyzeText(text: String) {
        // Collects on the IO dispatcher and writes each extracted list into _entities; a StateFlow
        // value may be set from any thread. Each call starts a new collection without cancelling
        // earlier ones.
        viewModelScope.launch(Dispatchers.IO) {
            nlpManager.extractEntities(text).collect { extracted ->
                _entities.value = extracted
            }
        }
    }

    /**
     * Hands onResult to exportPdfInBackground as it is, and does not switch dispatcher itself.
     */
    fun exportPdf(subtitles: List<SubtitleItem>, videoTitle: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            exportPdfInBackground(videoTitle, subtitles, onResult)
        }
    }
}
