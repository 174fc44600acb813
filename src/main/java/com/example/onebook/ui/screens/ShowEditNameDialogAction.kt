/*
 * Sets the shared flag to true when invoked; it never sets it back to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowEditNameDialogAction(
    private val showEditName: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEditName.value = true
    }
}
