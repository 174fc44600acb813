/*
 * Opens the add sheet by setting its flag, but only while selection mode is off, so nothing can be
 * added mid-selection.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAddSheetAction(
    private val selectionModeState: MutableState<Boolean>,
    private val showAddSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!selectionModeState.value) {
            showAddSheetState.value = true
        }
    }
}
