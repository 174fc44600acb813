/*
 * A callable action that hides settings by setting the shared showSettings state to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseSettingsAction(
    private val showSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettings.value = false
    }
}
