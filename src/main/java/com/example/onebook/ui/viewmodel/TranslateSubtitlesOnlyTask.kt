/*
 * Re-translates a video's existing subtitle file by parsing it and handing the items to the
 * model's translation step. Missing, empty or failing input ends as an Error in the model's
 * transcribe state.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.SubtitleUtils

internal class TranslateSubtitlesOnlyTask(private val video: VideoResource, private val model: VideoViewModel) {

    suspend fun run() {
        val subtitlePath = video.subtitlePath
        if (subtitlePath == null) {
            model._transcribeState.value = VideoViewModel.TranscribeState.Error("No subtitles found to translate.")
            return
        }

        // Progress starts at zero before parsing, so the state already shows translating while the
        // file is read.
        model._transcribeState.value = VideoViewModel.TranscribeState.Translating(0f)
        try {
            // 1. Parse existing subtitle file
            val items = SubtitleUtils.parseSubtitle(subtitlePath)
            if (items.isEmpty()) {
                 model._transcribeState.value = VideoViewModel.TranscribeState.Error("Subtitle file is empty.")
                 return
            }

            // 2. Perform Translation
            model.performTranslation(video, items)

        } catch (e: Exception) {
            // Any parse or translation exception becomes an Error that carries its message.
            model._transcribeState.value = VideoViewModel.TranscribeState.Error("Failed to parse/translate: ${e.message}")
        }
    }
}
