package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import kotlinx.coroutines.flow.collectLatest

// Navigates to settings whenever the player view model emits the event.
internal class PlayerNavigateToSettings(
    private val playerViewModel: VideoPlayerViewModel,
    private val onNavigateToSettings: () -> Unit
) {
    /**
     * Suspends for as long as the event flow stays active, so launch it in a scope cancelled with
     * the screen.
     */
    suspend fun collect() {
        playerViewModel.navigateToSettingsEvent.collectLatest { onNavigateToSettings() }
    }
}
