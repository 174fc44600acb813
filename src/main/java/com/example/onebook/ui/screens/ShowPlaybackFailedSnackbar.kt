/*
 * Suspends while showing a snackbar that reports playback failed after maxRetries attempts.
 */
package com.example.onebook.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPlaybackFailedSnackbar(snackbarHostState: SnackbarHostState, maxRetries: Int){
    snackbarHostState.showSnackbar(
        message = "Playback failed after $maxRetries retries."
    )
}
