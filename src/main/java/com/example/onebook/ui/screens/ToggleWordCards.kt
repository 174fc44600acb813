/*
 * Callback that inverts the shared showWordCards flag each time it is invoked.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleWordCards(
    private val showWordCards: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWordCards.value = !showWordCards.value
    }
}
