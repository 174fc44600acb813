/*
 * Wraps a confirm callback so that, when invoked, it passes along the text state's current value.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class EditNameConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() = onConfirm(text.value)
}
