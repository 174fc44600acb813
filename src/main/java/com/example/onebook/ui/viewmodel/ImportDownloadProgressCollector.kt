/*
 * Mirrors each video-download progress value into the view model's transcribe state as
 * DownloadingVideo, once per emission.
 */
package com.example.onebook.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ImportDownloadProgressCollector(private val viewModel: VideoViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        viewModel._transcribeState.value =
            VideoViewModel.TranscribeState.DownloadingVideo(value)
    }
}
