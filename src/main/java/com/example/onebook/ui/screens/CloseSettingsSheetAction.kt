/*
 * Hides the settings sheet by setting its shared visibility flag to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

private class CloseSettingsSheetAction(
    private val showSettingsSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
    }
}
