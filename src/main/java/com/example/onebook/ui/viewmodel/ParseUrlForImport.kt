/*
 * Parses a pasted URL in viewModelScope and publishes the result through _importState. The state
 * is reset to null first, so observers do not see an earlier import while this one runs. Failures
 * go only to onError and leave the state null.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

fun VideoViewModel.parseUrlForImport(url: String, onError: (String) -> Unit) {
    viewModelScope.launch {
        // 清理旧状态
        _importState.value = null
        try {
            Log.d("VideoFlow", "1. [Import-Start] Parsing URL: $url")

            var cleanUrl = url.trim()
            if (cleanUrl.endsWith(".")) {
                cleanUrl = cleanUrl.dropLast(1)
            }
            Log.d("VideoFlow", "1.1 [Import-Clean] Cleaned URL: $cleanUrl")

            // Caps getVideoDetails at 60 seconds. On timeout the assignment below never runs.
            withTimeout(60000L) {
                val result = videoParser.getVideoDetails(cleanUrl)
                Log.d("VideoFlow", "2. [Import-Parsed] Success.")
                Log.d("VideoFlow", "   Title: ${result.video.title}")
                Log.d("VideoFlow", "   StreamUrl: ${result.video.streamUrl}")
                Log.d("VideoFlow", "   Headers: ${result.video.headers}")

                _importState.value = result
            }
        } catch (e: TimeoutCancellationException) {
            Log.e("VideoFlow", "2. [Import-Error] Timeout: ${e.message}")
            onError("Parsing timed out. Please check your network connection.")
        } catch (e: Exception) {
            Log.e("VideoFlow", "2. [Import-Error] Exception: ${e.message}")
            onError(e.message ?: "Failed to parse video")
        }
    }
}
