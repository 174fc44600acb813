/*
 * Handles the result of a stream link refresh by ending the refreshing state, then either swapping
 * in the updated video so the player gets its new URL, or logging and showing a failure snackbar.
 */
package com.example.onebook.ui.screens

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.VideoResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshAfterErrorCallback(
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val currentVideo: MutableState<VideoResource>,
    private val snackbarHostState: SnackbarHostState
) : (VideoResource?) -> Unit {
    override fun invoke(updated: VideoResource?) {
        // Cleared first, so the refreshing state ends on both success and failure.
        isRefreshing.value = false
        if (updated?.streamUrl != null) {
            Log.d("VideoFlow", "9.3 [Player-Retry] Refresh success. New URL: ${updated.streamUrl}")
            currentVideo.value = updated
        } else {
            Log.e("VideoFlow", "9.3 [Player-Retry] Refresh failed.")
            // invoke does not suspend, so the snackbar is shown in a new coroutine on scope.
            scope.launch { snackbarHostState.showSnackbar("Failed to refresh link.") }
        }
    }
}
