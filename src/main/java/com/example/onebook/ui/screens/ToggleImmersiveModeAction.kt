/*
 * Toggles immersive mode through the view model, and this class keeps no state of its own.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.ReaderViewModel

private class ToggleImmersiveModeAction(
    private val readerViewModel: ReaderViewModel
) : () -> Unit {
    override fun invoke() {
        readerViewModel.toggleImmersiveMode()
    }
}
