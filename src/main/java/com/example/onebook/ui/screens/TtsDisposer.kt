/*
 * Shuts down the given text-to-speech engine when the owning effect leaves composition.
 */
package com.example.onebook.ui.screens

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class TtsDisposer(private val ttsInstance: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        ttsInstance.shutdown()
    }
}
