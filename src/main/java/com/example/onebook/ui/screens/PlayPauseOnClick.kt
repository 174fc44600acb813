/*
 * A click handler that toggles play and pause on the reader view model only when audio is
 * available, and otherwise shows a short toast. The availability flag is read at click time, so
 * later changes apply.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.example.onebook.ui.viewmodel.ReaderViewModel

private class PlayPauseOnClick(
    private val readerViewModel: ReaderViewModel,
    private val context: Context,
    private val isAudioAvailable: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isAudioAvailable.value) readerViewModel.togglePlayPause() else Toast.makeText(context, "Audio not available for this chapter", Toast.LENGTH_SHORT).show()
    }
}
