/*
 * Runs one Whisper transcription of a WAV file with the model at modelPath. It creates a native
 * context for each call and frees it after transcribing.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log

import com.example.onebook.utils.WhisperLib

import java.io.File

internal class TranscribeSubtitleTask(
    private val modelPath: String,
    private val wavFile: File
) {
    suspend operator fun invoke(): String? {
        val context = WhisperLib.initContext(modelPath)
        // A zero handle means initialisation failed, so null is returned and nothing is freed.
        if (context == 0L) {
            Log.e("VideoViewModel", "Failed to init Whisper context")
            return null
        } else {
            val text = WhisperLib.fullTranscribe(context, wavFile.absolutePath)
            WhisperLib.freeContext(context)
            return text
        }
    }
}
