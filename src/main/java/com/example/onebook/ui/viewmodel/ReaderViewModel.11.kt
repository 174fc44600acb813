package com.example.onebook.ui.viewmodel

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModel
import com.example.onebook.data.model.SentenceAnalysis

/**
 * As the TextToSpeech init listener, this receives onInit once the speech engine finishes
 * starting.
 */
class ReaderViewModel(private val context: Context) : ViewModel(), TextToSpeech.OnInitListener {

    data class VerificationLogEntry(
        val model: String,
        val response: String,
        val isSuccess: Boolean
    )

    sealed class VerificationResult {
        object Idle : VerificationResult()
        object Loading : VerificationResult()
        object Success : VerificationResult()
        data class Error(val message: String) : VerificationResult()
    }

    /**
     * Here context is a plain String, separate from the ViewModel's Android Context.
     */
    data class PhraseAnalysisEvent(
        val word: String,
        val context: String,
        val analysis: SentenceAnalysis,
        val lookupId: String
    )

}
