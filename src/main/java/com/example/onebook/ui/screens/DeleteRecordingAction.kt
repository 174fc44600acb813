/*
 * Callback that throws away the recording for one subtitle line, both the stored copy and the
 * local state.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem

internal class DeleteRecordingAction(
    private val existingPath: String?,
    private val playerViewModel: VideoPlayerViewModel,
    private val item: SubtitleItem,
    private val recordingPath: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The view model deletes a recording only if one was saved before, keyed by the line's
        // start time.
        if (existingPath != null) playerViewModel.deleteRecording(item.startTime)
        recordingPath.value = null
    }
}
