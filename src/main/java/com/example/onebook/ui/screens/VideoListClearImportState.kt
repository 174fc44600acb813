/*
 * Wraps the view model's clearImportState as a no-argument function object for UI callbacks.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoViewModel

internal class VideoListClearImportState(private val viewModel: VideoViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearImportState()
}
