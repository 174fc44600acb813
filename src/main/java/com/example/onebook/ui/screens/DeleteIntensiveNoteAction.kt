/*
 * Deletes one note, picked by the passed id, from the intensive reading currently held in state.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class DeleteIntensiveNoteAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val readerViewModel: ReaderViewModel
) : (String) -> Unit {
    override fun invoke(id: String) {
        // With no current reading, the call is ignored.
        currentIntensiveReading.value?.let {
            readerViewModel.deleteNoteFromReading(it.id, id)
        }
    }
}
