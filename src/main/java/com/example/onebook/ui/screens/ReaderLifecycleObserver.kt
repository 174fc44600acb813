/*
 * Ties reading-time tracking to the host lifecycle. Tracking starts on resume, and on pause it
 * stops before progress is saved. Every other lifecycle event is ignored.
 */
package com.example.onebook.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.onebook.ui.viewmodel.ReaderViewModel

private class ReaderLifecycleObserver(
    private val readerViewModel: ReaderViewModel,
    private val saveProgress: () -> Unit
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            readerViewModel.startReadingTracking()
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            readerViewModel.stopReadingTracking()
            // Runs after tracking stops, so the saved progress follows the end of the tracked
            // reading session.
            saveProgress()
        }
    }

}
