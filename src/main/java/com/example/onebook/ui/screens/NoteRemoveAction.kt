/*
 * Removes the note with the given id from the current intensive reading, through the player view
 * model.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class NoteRemoveAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val playerViewModel: VideoPlayerViewModel
) : (String) -> Unit {
    override fun invoke(id: String) {
        // A null current reading makes the call do nothing.
        currentIntensiveReading.value?.let {
            playerViewModel.deleteNoteFromReading(it, id)
        }
    }
}
