package com.example.onebook.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.onebook.utils.AudioRecorder

// Releases the recorder and the audio player when the effect leaves the composition.
class AudioResourcesDisposable(
    private val recorderState: MutableState<AudioRecorder?>,
    private val audioPlayerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    /**
     * Null states are skipped. The states still hold the released objects afterwards, and those
     * must not be used again.
     */
    override fun dispose() {
        recorderState.value?.release()
        audioPlayerState.value?.release()
    }
}
