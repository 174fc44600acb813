/*
 * Runs subtitle analysis on the view model as a plain no-argument callback.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem

class AnalyzeSubtitlesAction(
    private val playerViewModel: VideoPlayerViewModel,
    private val subtitleListState: MutableState<List<SubtitleItem>>
):()->Unit{
    /**
     * Delegated read, so each invoke passes the list the state holds at that moment, not at
     * construction.
     */
    val subtitleList by subtitleListState
    override fun invoke() {
        playerViewModel.analyzeSubtitles(subtitleList)
    }
}
