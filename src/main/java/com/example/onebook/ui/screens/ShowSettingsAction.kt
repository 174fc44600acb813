/*
 * Opens the settings by setting the shared flag to true. Repeated calls leave it true.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class ShowSettingsAction(
    private val showSettingsState: MutableState<Boolean>
):()->Unit{
    var showSettings by showSettingsState
    override fun invoke() {
        showSettings = true
    }
}
