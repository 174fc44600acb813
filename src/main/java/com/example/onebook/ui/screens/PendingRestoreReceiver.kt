/*
 * Stores each received reading position as the shared pending restore and logs its chapter path. A
 * newer event replaces any earlier one not yet used.
 */
package com.example.onebook.ui.screens

import android.util.Log

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.ReadingProgress

private class PendingRestoreReceiver(
    private val pendingRestore: MutableState<ReadingProgress?>
) {
    suspend operator fun invoke(progress: ReadingProgress) {
        Log.d("ReaderScreen", "Received restore event for ${progress.chapterPath}")
        pendingRestore.value = progress
    }

}
