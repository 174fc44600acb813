/*
 * Flips selection mode, and on leaving it clears the selected IDs so the next entry starts with
 * none selected.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleSelectionModeAction(
    private val selectionModeState: MutableState<Boolean>,
    private val selectedVideoIdsState: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        selectionModeState.value = !selectionModeState.value
        // Reads the already flipped value, so true becomes false here and the set is cleared.
        if (!selectionModeState.value) {
            selectedVideoIdsState.value = emptySet()
        }
    }
}
