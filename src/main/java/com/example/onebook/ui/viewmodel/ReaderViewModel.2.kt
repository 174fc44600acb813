package com.example.onebook.ui.viewmodel

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.local.dao.BookDao
import com.example.onebook.data.local.dao.ChapterDao
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.dao.ReadingProgressDao
import com.example.onebook.data.local.dao.VocabularyDao
import com.example.onebook.data.local.dao.WordLevelDao
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.playback.PlaybackForegroundService
import com.example.onebook.playback.PlaybackPlayerRegistry
import com.example.onebook.utils.BookServer
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.SmilParser
import com.example.onebook.utils.SyncPoint
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
@OptIn(ExperimentalCoroutinesApi::class)
class ReaderViewModel @Inject constructor(
    private val nlpManager: NLPManager,
    private val bookDao: BookDao,
    private val chapterDao: ChapterDao,
    private val vocabularyDao: VocabularyDao,
    private val intensiveReadingDao: IntensiveReadingDao,
    private val readingProgressDao: ReadingProgressDao,
    private val wordLevelDao: WordLevelDao,
    private val phraseDao: PhraseDao,
    private val settingsRepository: SettingsRepository,
    private val statisticsRepository: StatisticsRepository,
    private val smilParser: SmilParser,
    private val bookServer: BookServer,
    private val siliconFlowService: SiliconFlowService,
    @ApplicationContext private val context: Context
) : ViewModel(), TextToSpeech.OnInitListener {

    private val TAG = "ReaderViewModel"

    /**
     * These are plain fields, not flows, so changing them does not notify any observer.
     */
    private var currentSyncPoints: List<SyncPoint> = emptyList()
    private var _idToTextMap: Map<String, String> = emptyMap()

    private val _currentBookFilePath = MutableStateFlow<String?>(null)
    val currentBookFilePath = _currentBookFilePath.asStateFlow()

    private val _currentChapterPath = MutableStateFlow<String?>(null)
    val currentChapterPath = _currentChapterPath.asStateFlow()

    /**
     * MutableSharedFlow() has no replay and no buffer. An emission with no active collector is
     * lost, and emit suspends until every current collector has taken the value.
     */
    private val _restoreProgressEvent = MutableSharedFlow<ReadingProgress>()
    val restoreProgressEvent = _restoreProgressEvent.asSharedFlow()

    /**
     * flatMapLatest drops the previous chapter's query when the path changes, and a null path
     * yields an empty list. WhileSubscribed(5000) keeps the query alive for 5 s after the last
     * collector leaves, so a quick resubscribe reuses it.
     */
    val chapterVocabularies: StateFlow<List<Vocabulary>> = _currentChapterPath
        .flatMapLatest { path ->
            if (path != null) {
                vocabularyDao.getVocabulariesByChapter(path)
            } else {
                flowOf(emptyList())
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Follows the same path-switching and 5 s sharing rules as chapterVocabularies.
     */
    val chapterIntensiveReadings: StateFlow<List<IntensiveReading>> = _currentChapterPath
        .flatMapLatest { path ->
            if (path != null) {
                intensiveReadingDao.getReadingsByChapter(path)
            } else {
                flowOf(emptyList())
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 书籍结构相关状态
    private val _chapters = MutableStateFlow<List<Chapter>>(emptyList())
    val chapters = _chapters.asStateFlow()

    /**
     * Chapter index starts at 0 before any chapters are loaded, so it can point past an empty
     * chapter list.
     */
    private val _currentChapterIndex = MutableStateFlow(0)
    val currentChapterIndex = _currentChapterIndex.asStateFlow()

    // 服务器状态
    private val _isServerReady = MutableStateFlow(false)
    val isServerReady = _isServerReady.asStateFlow()

    // 调试信息
    private val _fileDebugInfo = MutableStateFlow<String>("")
    val fileDebugInfo = _fileDebugInfo.asStateFlow()

    private val _audioDebugLog = MutableStateFlow<String>("Audio Debug Log:\n")
    val audioDebugLog = _audioDebugLog.asStateFlow()

    // 划词分析
    private val _isAnalyzingSentence = MutableStateFlow(false)
    val isAnalyzingSentence = _isAnalyzingSentence.asStateFlow()

    private val _analyzingSentenceResult = MutableStateFlow<SentenceAnalysis?>(null)
    val analyzingSentenceResult = _analyzingSentenceResult.asStateFlow()

    private val _currentIntensiveReading = MutableStateFlow<IntensiveReading?>(null)
    val currentIntensiveReading = _currentIntensiveReading.asStateFlow()

    // 分析功能相关状态
    private val _verificationState = MutableStateFlow<VerificationResult>(VerificationResult.Idle)
    val verificationState = _verificationState.asStateFlow()

    private val _verificationLogs = MutableStateFlow<List<VerificationLogEntry>>(emptyList())
    val verificationLogs = _verificationLogs.asStateFlow()

    private val _wordAnalysisState = MutableStateFlow<Map<String, WordLevel>>(emptyMap())
    val wordAnalysisState = _wordAnalysisState.asStateFlow()

    private val _isWordAnalysisInProgress = MutableStateFlow(false)
    val isWordAnalysisInProgress = _isWordAnalysisInProgress.asStateFlow()

    private val _wordAnalysisProgress = MutableStateFlow<AnalysisProgress?>(null)
    val wordAnalysisProgress = _wordAnalysisProgress.asStateFlow()

    // 沉浸式模式相关状态
    private val _immersiveModeEnabled = MutableStateFlow(false)
    val immersiveModeEnabled = _immersiveModeEnabled.asStateFlow()

    private val _immersiveSentences = MutableStateFlow<List<String>>(emptyList())
    val immersiveSentences = _immersiveSentences.asStateFlow()

    private val _currentImmersiveSentenceIndex = MutableStateFlow(0)
    val currentImmersiveSentenceIndex = _currentImmersiveSentenceIndex.asStateFlow()

    private val _currentBookCover = MutableStateFlow<String?>(null)
    val currentBookCover = _currentBookCover.asStateFlow()

    // 播放控制相关状态
    private val _immersiveSpeed = MutableStateFlow(1.0f)
    val immersiveSpeed = _immersiveSpeed.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()

    private val _isAudioAvailable = MutableStateFlow(false)
    val isAudioAvailable = _isAudioAvailable.asStateFlow()

    // 设置相关状态
    val readerSettings = settingsRepository.readerSettings
        .onEach { settings ->
            siliconFlowService.updateConfig(
                settings.aiApiKey, 
                settings.aiBaseUrl, 
                settings.aiSelectedModels
            )
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ReaderSettings())

    private val _showControls = MutableStateFlow(true)
    val showControls = _showControls.asStateFlow()

    // 弹窗所需的状态变量
    private val _analyzingWord = MutableStateFlow<WordDefinition?>(null)
    val analyzingWord = _analyzingWord.asStateFlow()

    private val _analyzingWordText = MutableStateFlow<String?>(null)
    val analyzingWordText = _analyzingWordText.asStateFlow()
    
    private val _highlightedTextId = MutableStateFlow<String?>(null)
    val highlightedTextId = _highlightedTextId.asStateFlow()

    private val _phraseAnalysisEvent = MutableSharedFlow<PhraseAnalysisEvent>()
    val phraseAnalysisEvent = _phraseAnalysisEvent.asSharedFlow()

    // 导航到设置事件
    private val _navigateToSettingsEvent = MutableSharedFlow<Unit>()
    val navigateToSettingsEvent = _navigateToSettingsEvent.asSharedFlow()

    // 删除确认事件
    private val _askDeleteEvent = MutableSharedFlow<Pair<String, String>>() // Pair(word, type)
    val askDeleteEvent = _askDeleteEvent.asSharedFlow()
    
    // 展示已保存生词事件
    private val _showSavedVocabularyEvent = MutableSharedFlow<Pair<Vocabulary, String>>() // Pair(vocabulary, type)
    val showSavedVocabularyEvent = _showSavedVocabularyEvent.asSharedFlow()

    private val _wordDefinition = MutableSharedFlow<Pair<String, WordDefinition>>()
    val wordDefinition = _wordDefinition.asSharedFlow()

    private val _aiRequestFailedEvent = MutableSharedFlow<Pair<String, String>>() // Word, ErrorMessage
    val aiRequestFailedEvent = _aiRequestFailedEvent.asSharedFlow()

    private lateinit var tts: TextToSpeech
    /**
     * Stays nullable so code that reads the player has to handle its absence. It is built once in
     * init.
     */
    private var exoPlayer: ExoPlayer? = null

    // 使用 combine 来合并沉浸式句子、当前索引和词汇状态
    val currentSentenceVocabularies: StateFlow<List<WordLevel>> = combine(
        _immersiveSentences,
        _currentImmersiveSentenceIndex,
        _wordAnalysisState
    ) { sentences, index, vocabularyMap ->
        println("ReaderViewModel: Computing currentSentenceVocabularies")
        // The sentence list and the index are separate flows, so combine can briefly pair a new,
        // shorter list with an old index. This guard returns an empty list instead of letting
        // sentences[index] throw.
        if (sentences.isEmpty() || index !in sentences.indices) {
            println("ReaderViewModel: currentSentenceVocabularies result is empty (invalid state)")
            emptyList()
        } else {
            val currentSentence = sentences[index]
            println("ReaderViewModel: Current sentence: ${currentSentence.take(20)}...")
            
            // 将句子拆分为单词来匹配生词，避免简单的 contains() 误判
            val words = currentSentence.split(Regex("[^A-Za-z']+")).filter { it.isNotEmpty() }
            println("ReaderViewModel: Tokens: $words")
            
            // 筛选出在当前句子中的生词
            val wordSet = words.toHashSet()
            
            // Tokens are runs of ASCII letters and apostrophes. "Don't stop—now." splits into
            // ["Don't", "stop", "now"]. A saved word matches only a whole token, ignoring case, so
            // "Stop" matches "stop" but "stopped" does not. The hash set is case-sensitive, so the
            // lookup scans it with any().
            val result = vocabularyMap.values.filter { wordLevelItem ->
                val directoryWord = wordLevelItem.word
                // 检查完整单词匹配 (忽略大小写)
                val match = wordSet.any { token -> token.equals(directoryWord, ignoreCase = true) } 
                
                if (match) {
                    println("ReaderViewModel: Matched word: $directoryWord")
                }
                match
            }
            println("ReaderViewModel: currentSentenceVocabularies result size: ${result.size}")
            result
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        Log.d(TAG, "init: ReaderViewModel initialized")
        
        // 初始化 NLP 数据
        viewModelScope.launch {
            Log.d(TAG, "init: initializing NLPManager")
            nlpManager.init()
            
            Log.d(TAG, "init: NLPManager initialized")
        }

        // 设置 TTS
        tts = TextToSpeech(context, this)
        
        // 设置 ExoPlayer
        exoPlayer = ExoPlayer.Builder(context).build().apply {
            // Passing true makes ExoPlayer handle audio focus, so playback pauses or ducks when
            // another app takes focus.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // On end of playback onIsPlayingChanged(false) is also delivered, so the stop
                    // calls here may run twice. They must stay harmless when repeated.
                    if (playbackState == Player.STATE_ENDED) {
                        _isPlaying.value = false
                        stopPlaybackTracking()
                        PlaybackForegroundService.stop(context)
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _isPlaying.value = isPlaying
                    // The player is registered before the foreground service is started, and
                    // tracking begins only after both.
                    if (isPlaying) {
                        PlaybackPlayerRegistry.setPlayer(exoPlayer, "阅读音频")
                        PlaybackForegroundService.start(
                            context,
                            PlaybackForegroundService.MediaType.AUDIO,
                            "阅读音频"
                        )
                        startPlaybackTracking()
                    } else {
                        stopPlaybackTracking()
                        PlaybackForegroundService.stop(context)
                    }
                }
            })
        }
        
        // The server starts only after the player exists. isServerReady stays false until
        // startServer reports otherwise.
        startServer()

        // 监听章节变化
        viewModelScope.launch {
            currentChapterPath.collectLatest { chapterPath ->
                if (chapterPath != null && chapterPath.endsWith("smil")) {
                    println("ReaderViewModel: Laden SMIL from $chapterPath")
                }
            }
        }
        
        // 加载设置
        viewModelScope.launch {
            settingsRepository.readerSettings.collectLatest { settings ->
            }
        }
    }
}
