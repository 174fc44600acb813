/*
 * Text-change handler that stores each new value in urlState, replacing the previous text.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class AddVideoDialogUrlChange(
    private val urlState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        urlState.value = it
    }
}
