/*
 * Mirrors each video-download progress value into the transcribe state as DownloadingVideo, the
 * same state the import download collector sets.
 */
package com.example.onebook.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class VideoDownloadProgressCollector(private val viewModel: VideoViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        viewModel._transcribeState.value =
            VideoViewModel.TranscribeState.DownloadingVideo(value)
    }
}
