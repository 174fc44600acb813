/*
 * Saves the current sentence analysis as an intensive reading through the player view model, using
 * the selected subtitle's text and start time. It is a click handler object that reads both state
 * holders at click time, not when it is built.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem

internal class SubtitleReadingSaveAction(
    private val playerViewModel: VideoPlayerViewModel,
    private val analyzingSentenceResult: State<SentenceAnalysis?>,
    private val selectedSubtitle: MutableState<SubtitleItem?>
) : () -> Unit {
    override fun invoke() {
        // Without an analysis result nothing is saved. With no selected subtitle, empty text and
        // start time 0 are saved.
        if (analyzingSentenceResult.value != null) {
            // The second argument is always an empty string. The analysis is non-null here because
            // of the check just above.
            playerViewModel.saveIntensiveReading(
                selectedSubtitle.value?.text ?: "",
                "",
                analyzingSentenceResult.value!!,
                selectedSubtitle.value?.startTime ?: 0L
            )
        }
    }
}
