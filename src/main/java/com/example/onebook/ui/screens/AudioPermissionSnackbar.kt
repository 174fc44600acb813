/*
 * Shows a fixed snackbar saying audio recording permission is required; show suspends until the
 * snackbar is dismissed.
 */
package com.example.onebook.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class AudioPermissionSnackbar(
    private val snackbarHostState: SnackbarHostState
) {
    suspend fun show() {
        snackbarHostState.showSnackbar("Audio recording permission required")
    }
}
