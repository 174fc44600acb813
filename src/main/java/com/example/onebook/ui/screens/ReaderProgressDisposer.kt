/*
 * Undoes the reader's lifecycle hookup when the effect leaves composition. It detaches the
 * observer, stops reading tracking, then saves progress, the same pair the observer runs on pause.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.onebook.ui.viewmodel.ReaderViewModel

class ReaderProgressDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val readerViewModel: ReaderViewModel,
    private val saveProgress: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // After removal, later lifecycle events no longer reach the observer, so this method alone
        // stops tracking here.
        lifecycleOwner.lifecycle.removeObserver(observer)
        readerViewModel.stopReadingTracking()
        saveProgress()
    }
}
