/*
 * Parses a subtitle file. If it yields entries, it marks translation as started at zero progress
 * and hands the entries to the view model's translation routine.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log

import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.SubtitleUtils

import java.io.File

internal class ImportTranslationAction(
    private val subFile: File,
    private val viewModel: VideoViewModel,
    private val currentVideo: () -> VideoResource
) {
    suspend operator fun invoke() {
        try {
            Log.d("VideoFlow", "Starting AI translation...")
            val items = SubtitleUtils.parseSubtitle(subFile.absolutePath)
            if (items.isNotEmpty()) {
                viewModel._transcribeState.value =
                    VideoViewModel.TranscribeState.Translating(0f)
                // The video supplier is called only here, after parsing, so it returns whatever
                // the caller's lambda gives at that moment.
                viewModel.performTranslation(currentVideo(), items)
            }
        } catch (e: Exception) {
            Log.e("VideoFlow", "Translation error", e)
            // Any exception from parsing or translating ends in an Error state carrying its
            // message. An empty file leaves the state untouched.
            viewModel._transcribeState.value =
                VideoViewModel.TranscribeState.Error("Translation failed: ${e.message}")
        }
    }
}
