/*
 * Forwards a delete request to the player view model, keyed by the start time the callback
 * receives.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

class DeleteRecordingHandler(private val playerViewModel: VideoPlayerViewModel) : (Long) -> Unit {
    override fun invoke(startTime: Long) {
        playerViewModel.deleteRecording(startTime)
    }
}
