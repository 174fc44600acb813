package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoViewModel
import kotlinx.coroutines.flow.collectLatest

// Navigates to settings whenever the video view model emits the event.
internal class VideoNavigateToSettings(
    private val videoViewModel: VideoViewModel,
    private val onNavigateToSettings: () -> Unit
) {
    /**
     * Suspends while the event flow stays active, so launch it in a scope that ends with the
     * screen.
     */
    suspend fun collect() {
        videoViewModel.navigateToSettingsEvent.collectLatest { onNavigateToSettings() }
    }
}
