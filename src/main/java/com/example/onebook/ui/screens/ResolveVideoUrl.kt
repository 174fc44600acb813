/*
 * Shows a progress snackbar, then asks the view model to refresh the current video's link. On
 * success it replaces the video and resets the retry counter; on failure it shows an error
 * snackbar.
 */
package com.example.onebook.ui.screens

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun resolveVideoUrl(
    snackbarHostState: SnackbarHostState,
    videoViewModel: VideoViewModel,
    currentVideo: MutableState<VideoResource>,
   scope: CoroutineScope,
    retryCount: MutableIntState
){
    // showSnackbar suspends until the snackbar is dismissed, so the refresh request only starts
    // after that.
    snackbarHostState.showSnackbar(message = "Resolving video URL...")
    videoViewModel.refreshVideoUrl(
        currentVideo.value
    ) { updated ->
        if (updated?.streamUrl != null) {
            Log.d("VideoFlow", "7. [Player-Refresh] Refresh successful. New URL: ${updated.streamUrl}")
            currentVideo.value = updated
            retryCount.intValue = 0 // reset retries because we have a new URL
        } else {
            Log.e("VideoFlow", "7. [Player-Refresh] Failed to refresh URL.")
            scope.launch {
                snackbarHostState.showSnackbar(message = "Failed to resolve video URL")
            }
        }
    }
}
