/*
 * Handles the reader page reporting that its styling is done. It marks styling complete, settles
 * the pending restore shared with the event receiver, and ends the loading state after a short
 * pause. A pending restore is dropped when script code already performed it, or when it names a
 * chapter other than the one now shown.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.onebook.data.local.entities.ReadingProgress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class ReaderPageReadyAction(
    private val restoreJsUsed: Boolean,
    private val context: Context,
    private val isPageLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isStylingComplete: MutableState<Boolean>,
    private val pendingRestore: MutableState<ReadingProgress?>,
    private val currentChapterPath: State<String>
) : () -> Unit {
    override fun invoke() {
        isStylingComplete.value = true
        
        // Clear restore request if JS was used
        if (restoreJsUsed) {
            pendingRestore.value = null
            Toast.makeText(context, "Resumed from last position", Toast.LENGTH_SHORT).show()
        } else {
             // Clear pending restore if it doesn't match current chapter
            if (pendingRestore.value != null && pendingRestore.value?.chapterPath != currentChapterPath.value) {
                // With no script restore, a pending entry is kept only for the current chapter. An
                // entry for chapter A is dropped while chapter B is shown.
                Log.d("ReaderScreen", "Clearing mismatched pending restore")
                pendingRestore.value = null
            }
        }
        
        if (isPageLoading.value) {
            // The loading flag clears 200 ms later inside the given scope. If that scope is
            // cancelled first, the flag stays true.
            scope.launch {
                delay(200)
                isPageLoading.value = false
            }
        }
    }

}
