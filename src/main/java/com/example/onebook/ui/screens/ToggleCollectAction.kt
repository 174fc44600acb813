/*
 * Wraps the player view model's collect toggle as a no-argument callback object.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class ToggleCollectAction(
    private val playerViewModel: VideoPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        playerViewModel.toggleCollect()
    }
}
