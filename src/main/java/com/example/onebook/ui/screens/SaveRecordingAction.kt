/*
 * Callback that saves a new recording for one subtitle line and then closes the record dialog.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem

internal class SaveRecordingAction(
    private val recordingPath: MutableState<String?>,
    private val item: SubtitleItem,
    private val playerViewModel: VideoPlayerViewModel,
    private val subtitleMetadata: State<Map<Long, SubtitleMetadata>>,
    private val showRecordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val newPath = recordingPath.value
        // If there is no new recording path, nothing is saved, but the dialog below still closes.
        if (newPath != null) {
            // The metadata is looked up by the line's start time, which is the same key passed to
            // saveRecording.
            val metadata = subtitleMetadata.value[item.startTime]
            // Prefer the edited translation from metadata over the subtitle's own
            val translationToSave = metadata?.translation ?: item.translation
            playerViewModel.saveRecording(item.startTime, newPath, translationToSave)
        }
        showRecordDialog.value = false
    }
}
