/*
 * Asks the video view model to generate subtitles for the current video, reading the state at call
 * time so the latest video is used.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoViewModel

class GenerateSubtitles(
    private val videoViewModel: VideoViewModel,
    private val currentVideo: MutableState<VideoResource>
) : () -> Unit {
    override fun invoke() {
        videoViewModel.generateSubtitles(currentVideo.value)
    }
}
