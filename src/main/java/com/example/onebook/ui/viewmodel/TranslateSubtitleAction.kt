/*
 * Decides whether the subtitle at path still needs translating, and if so starts translation for
 * the given video.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log

import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.SubtitleUtils

internal class TranslateSubtitleAction(
    private val path: String,
    private val viewModel: VideoViewModel,
    private val video: VideoResource
) {
    suspend operator fun invoke() {
        // The filename check comes first, so subtitles already marked bilingual are skipped
        // without being parsed.
        if (path.endsWith("_bi.vtt")) {
            Log.d("VideoFlow", "Subtitle already bilingual (filename check).")
            return
        }
        val items = SubtitleUtils.parseSubtitle(path)
        if (items.isEmpty()) {
            return
        }
        // Only the first entries are sampled to detect an existing translation.
        val isBilingual = items.take(10).any {
            // An entry counts if it has a translation field or if containsChinese reports true for
            // its text. With 12 entries where only the eleventh is translated, the file is still
            // translated.
            it.translation != null || viewModel.containsChinese(it.text)
        }
        if (isBilingual) {
            Log.d(
                "VideoFlow",
                "Subtitle already has translation (field or mixed text)."
            )
            return
        }
        Log.d("VideoFlow", "No Chinese found. Starting translation...")
        // Progress is reset to zero before translation starts.
        viewModel._transcribeState.value = VideoViewModel.TranscribeState.Translating(0f)
        viewModel.performTranslation(video, items)
    }
}
