/*
 * Mirrors each model-download progress value into the view model's transcribe state as
 * DownloadingModel, overwriting the previous state.
 */
package com.example.onebook.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ModelDownloadProgressCollector(private val viewModel: VideoViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        viewModel._transcribeState.value =
            VideoViewModel.TranscribeState.DownloadingModel(value)
    }
}
