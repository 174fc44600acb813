package com.example.onebook.ui.viewmodel

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.data.remote.AuthException
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReaderViewModel(
    private val settingsRepository: SettingsRepository,
    private val siliconFlowService: SiliconFlowService,
    private val intensiveReadingDao: IntensiveReadingDao,
    private val phraseDao: PhraseDao
) : ViewModel(), TextToSpeech.OnInitListener {
    private val TAG: String

    val currentBookFilePath: StateFlow<String?>
    val currentChapterPath: StateFlow<String?>
    val restoreProgressEvent: SharedFlow<ReadingProgress>
    val chapterVocabularies: StateFlow<List<Vocabulary>>
    val chapterIntensiveReadings: StateFlow<List<IntensiveReading>>
    val chapters: StateFlow<List<Chapter>>
    val currentChapterIndex: StateFlow<Int>
    val isServerReady: StateFlow<Boolean>
    val fileDebugInfo: StateFlow<String>
    val audioDebugLog: StateFlow<String>
    val isAnalyzingSentence: StateFlow<Boolean>
    val analyzingSentenceResult: StateFlow<SentenceAnalysis?>

    private val _currentIntensiveReading = MutableStateFlow<IntensiveReading?>(null)
    val currentIntensiveReading: StateFlow<IntensiveReading?> = _currentIntensiveReading

    private val _verificationState = MutableStateFlow<VerificationResult>(VerificationResult.Idle)
    val verificationState: StateFlow<VerificationResult> = _verificationState
    
    private val _verificationLogs = MutableStateFlow<List<VerificationLogEntry>>(emptyList())
    val verificationLogs: StateFlow<List<VerificationLogEntry>> = _verificationLogs

    val wordAnalysisState: StateFlow<Map<String, WordLevel>>
    val isWordAnalysisInProgress: StateFlow<Boolean>
    val wordAnalysisProgress: StateFlow<AnalysisProgress>
    val immersiveModeEnabled: StateFlow<Boolean>
    val immersiveSentences: StateFlow<List<String>>
    val currentImmersiveSentenceIndex: StateFlow<Int>
    val currentBookCover: StateFlow<String?>
    val immersiveSpeed: StateFlow<Float>
    val isPlaying: StateFlow<Boolean>
    val isAudioAvailable: StateFlow<Boolean>
    val readerSettings: StateFlow<ReaderSettings>
    val showControls: StateFlow<Boolean>
    val analyzingWord: StateFlow<WordDefinition?>
    val analyzingWordText: StateFlow<String?>
    val highlightedTextId: StateFlow<String?>
    val phraseAnalysisEvent: SharedFlow<PhraseAnalysisEvent>
    val navigateToSettingsEvent: SharedFlow<Unit>
    val askDeleteEvent: SharedFlow<Pair<String, String>>
    val showSavedVocabularyEvent: SharedFlow<Pair<Vocabulary, String>>
    val wordDefinition: SharedFlow<Pair<String, WordDefinition>>
    val aiRequestFailedEvent: SharedFlow<Pair<String, String>>
    val currentSentenceVocabularies: StateFlow<List<WordLevel>>

    fun verifyConnection(apiKey: String, baseUrl: String, models: List<String>) {
        viewModelScope.launch {
            _verificationState.value = VerificationResult.Loading
            // Logs from an earlier run are cleared before new entries stream in.
            _verificationLogs.value = emptyList() // Clear previous logs
            try {
                // 1. Save the configuration locally and to memory before verifying it
                
                // Ensure we have valid values to save
                val finalUrl = if (baseUrl.isEmpty()) "https://api.siliconflow.cn/v1/" else baseUrl
                val finalModels = if (models.isEmpty()) listOf("Qwen/Qwen2.5-7B-Instruct") else models
                
                val newSettings = readerSettings.value.copy(
                    apiKey = apiKey,
                    baseUrl = finalUrl,
                    models = finalModels
                )
                
                Log.d(TAG, "verifyConnection: Saving settings: baseUrl=$finalUrl, models=$finalModels")
                
                settingsRepository.updateSettings(newSettings)
                // Settings are saved and pushed to the service before any check, so
                // verifyModelIdentity runs against the new key, URL and models. They stay saved
                // even when verification later fails.
                siliconFlowService.updateConfig(apiKey, finalUrl, finalModels)
                
                // 2. Perform actual verification, one log entry per model
                // Use a list to track logs as they are updated
                val currentLogs = mutableListOf<VerificationLogEntry>()
                
                // Each model gets its own try/catch, so one failing model still lets the rest be
                // checked. Those failures go only into the log list; the outer catch sees only
                // errors from saving or reconfiguring.
                for (model in finalModels) {
                    try {
                        val response = siliconFlowService.verifyModelIdentity(model)
                        currentLogs.add(VerificationLogEntry(model, response, true))
                    } catch (e: Exception) {
                        currentLogs.add(VerificationLogEntry(model, e.message ?: "Unknown error", false))
                    }
                    
                    // Update UI progressively
                    _verificationLogs.value = currentLogs.toList()
                }
                
                // 3. Update Verification State
                _verificationState.value = VerificationResult.Success
                
            } catch (e: Exception) {
                // AuthException gets a fixed hint about the API key; other errors show their own
                // message, or "Unknown error" when it is null.
                val msg = when (e) {
                    is AuthException -> "Authentication failed: Check API Key"
                    else -> e.message ?: "Unknown error"
                }
                _verificationState.value = VerificationResult.Error(msg)
            }
        }
    }

    /**
     * Only the state returns to Idle; the last log list is kept.
     */
    fun resetVerificationState() {
        _verificationState.value = VerificationResult.Idle
    }

    fun loadIntensiveReading(reading: IntensiveReading) {
        _currentIntensiveReading.value = reading
    }

    fun deleteIntensiveReading(reading: IntensiveReading) {
        viewModelScope.launch(Dispatchers.IO) {
            intensiveReadingDao.deleteIntensiveReading(reading)
            // Also delete from Phrase table if it exists
            val phrase = phraseDao.getPhrase(reading.originalText)
            if (phrase != null) {
                phraseDao.deletePhrase(phrase)
            }
            // The open reading is cleared only when its id matches the deleted one, so deleting a
            // different reading leaves the view alone.
            if (_currentIntensiveReading.value?.id == reading.id) {
                _currentIntensiveReading.value = null
            }
        }
    }
}
