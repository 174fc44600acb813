/*
 * Replaces the content of one note, picked by its id, inside the intensive reading currently held
 * in state.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class UpdateIntensiveNoteAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val readerViewModel: ReaderViewModel
) : (String, String) -> Unit {
    override fun invoke(id: String, content: String) {
        // A null current reading skips the update.
        currentIntensiveReading.value?.let {
            readerViewModel.updateNoteInReading(it.id, id, content)
        }
    }
}
