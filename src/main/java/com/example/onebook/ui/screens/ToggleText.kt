/*
 * Callback that inverts the shared showText flag each time it is invoked.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleText(
    private val showText: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showText.value = !showText.value
    }
}
