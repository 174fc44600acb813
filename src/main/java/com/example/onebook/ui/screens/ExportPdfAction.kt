/*
 * Exports the current subtitles to a PDF named after the current video's title and reports the
 * outcome in a snackbar. It works wherever a no-argument callback is expected.
 */
package com.example.onebook.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExportPdfAction(
    private val playerViewModel: VideoPlayerViewModel,
    private val subtitleListState: MutableState<List<SubtitleItem>>,
    private val currentVideoState: MutableState<VideoResource>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState

):()->Unit{
    val subtitleList by subtitleListState
    val currentVideo by currentVideoState
    override fun invoke() {
        // The view model answers through a callback. On success msg is shown as the export
        // location, otherwise as the failure reason.
        playerViewModel.exportPdf(subtitleList, currentVideo.title) { success, msg ->
            scope.launch {
                // showSnackbar is suspending, so it runs inside a coroutine on the given scope.
                snackbarHostState.showSnackbar(
                    if (success) "PDF exported to: $msg" else "Export failed: $msg"
                )
            }
        }
    }
}
