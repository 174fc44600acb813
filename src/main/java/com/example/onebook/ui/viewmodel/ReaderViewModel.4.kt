package com.example.onebook.ui.viewmodel

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.utils.SyncPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

class ReaderViewModel(
    private val intensiveReadingDao: IntensiveReadingDao,
    private val settingsRepository: SettingsRepository
) : ViewModel(), TextToSpeech.OnInitListener {

    private val TAG = "ReaderViewModel"

    // ExoPlayer for Audio
    var exoPlayer: ExoPlayer? = null

    private val _isPlaying = MutableStateFlow(false)

    // Audio availability
    private val _isAudioAvailable = MutableStateFlow(false)


    private var currentSyncPoints: List<SyncPoint> = emptyList()
    private var _idToTextMap: Map<String, String> = emptyMap()

    

    /**
     * Playback is launched on Main because ExoPlayer must be called from the thread that owns it,
     * and seekTo/play below run inside this coroutine.
     */
    fun onSentenceDoubleClicked(sentence: String, contextId: String) {
        viewModelScope.launch(Dispatchers.Main) {
            playSentenceAudio(sentence, contextId)
        }
    }

    fun updateSettings(settings: ReaderSettings) {
        viewModelScope.launch {
            Log.d(TAG, "updateSettings: Saving...")
            settingsRepository.updateSettings(settings)
        }
    }

    private fun playSentenceAudio(sentence: String, contextId: String) {
        // Returns silently when no audio is loaded, so a double-click then does nothing.
        if (!_isAudioAvailable.value) {
            Log.d(TAG, "playSentenceAudio: Audio not available")
            return
        }
        
        Log.d(TAG, "playSentenceAudio: Searching for sentence='$sentence', id='$contextId'")
        
        // An exact id match is tried first; an empty contextId skips straight to the text search.
        val targetPoint = if (contextId.isNotEmpty()) {
             currentSyncPoints.find { it.textId == contextId }
        } else null
        
        // The fallback picks the first sync point, in list order, whose text contains the sentence
        // ignoring case. A short sentence can therefore match an earlier, longer passage.
        val finalPoint = targetPoint ?: currentSyncPoints.find { point ->
             val pointText = _idToTextMap[point.textId]
             pointText?.contains(sentence, ignoreCase = true) == true
        }
        
        finalPoint?.let { 
            Log.d(TAG, "playSentenceAudio: Found sync point ${it.textId} at ${it.startMs}ms")
            exoPlayer?.seekTo(it.startMs)
            exoPlayer?.play()
            _isPlaying.value = true
        } ?: run {
             Log.d(TAG, "playSentenceAudio: No matching audio found")
        }
    }
        

    // Intensive Reading State
    private val _currentIntensiveReading = MutableStateFlow<com.example.onebook.data.local.entities.IntensiveReading?>(null)
    


    // ==================== 笔记功能 ====================
    
    /**
     * 添加笔记到精读
     */
    fun addNoteToIntensiveReading(readingId: Long, noteContent: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A missing reading ends the coroutine without any change.
            val reading = intensiveReadingDao.getReadingById(readingId) ?: return@launch
            
            // 解析现有笔记
            val notesArray = try {
                JSONArray(reading.notesJson)
            } catch (e: Exception) {
                // Unparsable notesJson is treated as empty, so the saved array then holds only the
                // new note.
                JSONArray()
            }
            
            // 添加新笔记
            val newNote = org.json.JSONObject().apply {
                put("id", java.util.UUID.randomUUID().toString())
                put("content", noteContent)
                // Stored as epoch milliseconds.
                put("createdAt", System.currentTimeMillis())
            }
            notesArray.put(newNote)
            
            // 保存
            val updatedReading = reading.copy(notesJson = notesArray.toString())
            intensiveReadingDao.updateIntensiveReading(updatedReading)
            
            // 更新状态
            if (_currentIntensiveReading.value?.id == readingId) {
                // Only the reading currently on show is refreshed; updates to other readings
                // change just the database.
                _currentIntensiveReading.value = updatedReading
            }
        }
    }
    
    /**
     * 更新笔记
     */
    fun updateNoteInReading(readingId: Long, noteId: String, newContent: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val reading = intensiveReadingDao.getReadingById(readingId) ?: return@launch
            // Unlike adding, an unparsable notesJson aborts here and leaves the stored value
            // untouched.
            val notesArray = try {
                JSONArray(reading.notesJson)
            } catch (e: Exception) { return@launch }
            
            val newNotesArray = JSONArray()
            for (i in 0 until notesArray.length()) {
                val note = notesArray.getJSONObject(i)
                // Every note with this id is edited, not just the first.
                if (note.getString("id") == noteId) {
                    note.put("content", newContent)
                }
                newNotesArray.put(note)
            }
            
            val updatedReading = reading.copy(notesJson = newNotesArray.toString())
            intensiveReadingDao.updateIntensiveReading(updatedReading)
            
            if (_currentIntensiveReading.value?.id == readingId) {
                _currentIntensiveReading.value = updatedReading
            }
        }
    }
    
    /**
     * 删除笔记
     */
    fun deleteNoteFromReading(readingId: Long, noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val reading = intensiveReadingDao.getReadingById(readingId) ?: return@launch
            // Unparsable notesJson aborts here and leaves the stored value untouched.
            val notesArray = try {
                JSONArray(reading.notesJson)
            } catch (e: Exception) { return@launch }
            
            val newNotesArray = JSONArray()
            for (i in 0 until notesArray.length()) {
                val note = notesArray.getJSONObject(i)
                // Every note with this id is dropped; an unknown id rewrites the same list.
                if (note.getString("id") != noteId) {
                    newNotesArray.put(note)
                }
            }
            
            val updatedReading = reading.copy(notesJson = newNotesArray.toString())
            intensiveReadingDao.updateIntensiveReading(updatedReading)
            
            if (_currentIntensiveReading.value?.id == readingId) {
                _currentIntensiveReading.value = updatedReading
            }
        }
    }

    
    // UI Visibility
    private val _showControls = MutableStateFlow(true)


    fun toggleControls() {
        _showControls.value = !_showControls.value
    }


}
