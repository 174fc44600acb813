/*
 * Suspends while showing the retry snackbar; retryCount is read once, so the attempt shown is its
 * value at call time.
 */
package com.example.onebook.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

internal suspend fun showRetryingSnackbar(snackbarHostState: SnackbarHostState, maxRetries: Int, retryCount: MutableIntState){
    snackbarHostState.showSnackbar(
        message = "Link expired, refreshing... (Attempt ${retryCount.intValue}/$maxRetries)"
    )
}
