/*
 * Sets new content on the note with the given id in the current intensive reading, through the
 * player view model.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class NoteEditAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val playerViewModel: VideoPlayerViewModel
) : (String, String) -> Unit {
    override fun invoke(id: String, content: String) {
        // Nothing happens when no intensive reading is current.
        currentIntensiveReading.value?.let {
            playerViewModel.updateNoteInReading(it, id, content)
        }
    }
}
