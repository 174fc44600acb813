/*
 * Callback that deletes the intensive reading currently held in state, through the player view
 * model.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class SubtitleReadingDeleteAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val playerViewModel: VideoPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        // When there is no current reading, nothing is deleted.
        currentIntensiveReading.value?.let { playerViewModel.deleteIntensiveReading(it) }
    }
}
