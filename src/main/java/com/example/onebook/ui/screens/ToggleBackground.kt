/*
 * Callback that flips the shared showBackground flag on each invocation, alternating between shown
 * and hidden.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleBackground(
    private val showBackground: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBackground.value = !showBackground.value
    }
}
