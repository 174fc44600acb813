/*
 * Adds a note with the given text to the intensive reading currently held in state, through the
 * player view model.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class NoteAddAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val playerViewModel: VideoPlayerViewModel
) : (String) -> Unit {
    override fun invoke(content: String) {
        // When there is no current reading, the call does nothing.
        currentIntensiveReading.value?.let {
            playerViewModel.addNoteToIntensiveReading(it, content)
        }
    }
}
