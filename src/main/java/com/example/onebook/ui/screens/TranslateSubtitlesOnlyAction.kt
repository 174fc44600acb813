/*
 * Callback that closes the transcribe dialog and asks the video view model to translate the
 * current video's subtitles only.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoViewModel

internal class TranslateSubtitlesOnlyAction(
    private val videoViewModel: VideoViewModel,
    private val showTranscribeDialog: MutableState<Boolean>,
    private val currentVideo: MutableState<VideoResource>
) : () -> Unit {
    override fun invoke() {
        showTranscribeDialog.value = false
        // The current video is read when the callback runs, not when it is built.
        videoViewModel.translateSubtitlesOnly(currentVideo.value)
    }
}
