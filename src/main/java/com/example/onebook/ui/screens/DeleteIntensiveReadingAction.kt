/*
 * Deletes the intensive reading currently held in state by passing the whole entity to the view
 * model, and does nothing when the state is null.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.State
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class DeleteIntensiveReadingAction(
    private val currentIntensiveReading: State<IntensiveReading?>,
    private val readerViewModel: ReaderViewModel
) : () -> Unit {
    override fun invoke() {
        currentIntensiveReading.value?.let { readerViewModel.deleteIntensiveReading(it) }
    }
}
