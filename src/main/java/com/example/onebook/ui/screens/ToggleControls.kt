/*
 * Flips the controls-visibility flag, so each call shows hidden controls or hides visible ones.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

class ToggleControls(private val showControls: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showControls.value = !showControls.value
    }
}
