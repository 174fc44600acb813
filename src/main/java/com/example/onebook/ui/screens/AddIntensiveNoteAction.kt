/*
 * Adds a note with the given content to the intensive reading currently held in state, using that
 * reading's id.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class AddIntensiveNoteAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val readerViewModel: ReaderViewModel
) : (String) -> Unit {
    override fun invoke(content: String) {
        // With no current reading, the note is dropped.
        currentIntensiveReading.value?.let {
            readerViewModel.addNoteToIntensiveReading(it.id, content)
        }
    }
}
