/*
 * Callback that closes the transcribe dialog and asks the video view model to generate subtitles
 * for the current video.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoViewModel

internal class GenerateSubtitlesAction(
    private val videoViewModel: VideoViewModel,
    private val showTranscribeDialog: MutableState<Boolean>,
    private val currentVideo: MutableState<VideoResource>
) : () -> Unit {
    override fun invoke() {
        showTranscribeDialog.value = false
        // The video is read when the callback runs, so the latest value held in the state is used.
        videoViewModel.generateSubtitles(currentVideo.value)
    }
}
