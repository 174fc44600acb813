/*
 * Confirm handler for the add-video dialog that passes the current URL text to onAdd, skipping
 * empty or whitespace-only input.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class AddVideoDialogConfirm(
    private val onAdd: (String) -> Unit,
    private val urlState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (urlState.value.isNotBlank()) {
            onAdd(urlState.value)
        }
    }
}
