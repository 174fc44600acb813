/*
 * Shows reader settings as a sheet on tablets and as a drawer on other devices.
 */
package com.example.onebook.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OpenSettingsDrawerAction(
    private val isTablet: Boolean,
    private val scope: CoroutineScope,
    private val showSettingsSheet: MutableState<Boolean>,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        if (isTablet) {
            showSettingsSheet.value = true
        } else {
            // open() is a suspend function that animates the drawer, so it is launched in the
            // supplied scope.
            scope.launch { drawerState.open() }
        }
    }
}
