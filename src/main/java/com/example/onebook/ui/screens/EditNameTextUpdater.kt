/*
 * Stores each string it receives into the shared text state, replacing the previous value.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class EditNameTextUpdater(
    private val text: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        text.value = it
    }
}
