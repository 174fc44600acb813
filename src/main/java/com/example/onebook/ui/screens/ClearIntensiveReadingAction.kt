/*
 * Closes the intensive-reading sheet and then tells the player view model to clear its intensive
 * reading, all as one no-argument callback.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class ClearIntensiveReadingAction(
    private val playerViewModel: VideoPlayerViewModel,
    private val showIntensiveReadingSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showIntensiveReadingSheet.value = false
        playerViewModel.clearIntensiveReading()
    }
}
