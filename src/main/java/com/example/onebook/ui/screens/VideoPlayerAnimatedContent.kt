/*
 * Renders the player screen's top bar and turns the held state objects and view models into the
 * bar's callbacks. The class keeps no state of its own. Each flag it passes is a MutableState
 * owned by the caller, so the actions built here write straight back to the caller's state. Only
 * invoke reads the fields, and it runs as a composable.
 */
package com.example.onebook.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's shared state and services so that invoke can run with an
 * AnimatedVisibilityScope argument.
 */
class VideoPlayerAnimatedContent(
    private val onBack: () -> Unit,
    private val showTranscribeDialog: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val showTimelineSync: MutableState<Boolean>,
    private val currentVideo: MutableState<VideoResource>,
    private val playerViewModel: VideoPlayerViewModel,
    private val subtitleList: MutableState<List<SubtitleItem>>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * Controls are always shown in this bar, while the timeline-sync state given to the bar
     * follows the flag's current value. onBack is passed through unchanged.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Reading currentVideo and showTimelineSync here makes their changes recompose the bar.
        // The show/toggle callbacks are remembered per state object so they keep identity.
        // AnalyzeSubtitlesAction and ExportPdfAction are rebuilt on every recomposition.
        PlayerTopBar(
            title = currentVideo.value.title,
            onBack = onBack,
            onShowTranscribeDialog = remember(showTranscribeDialog) { ShowTranscribeDialogAction(showTranscribeDialog) },
            onAnalyzeSubtitles = AnalyzeSubtitlesAction(playerViewModel, subtitleList),
            onShowSettings = remember(showSettings) { ShowSettingsAction(showSettings) },
            onToggleTimelineSync = remember(showTimelineSync) { ToggleTimelineSyncAction(showTimelineSync) },
            onExportPdf = ExportPdfAction(playerViewModel, subtitleList, currentVideo, scope, snackbarHostState),
            showControls = true,
            showTimelineSync = showTimelineSync.value
        )
    }
}
