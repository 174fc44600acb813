/*
 * Clears the auth error on both view models, the video view model first and then the player view
 * model, as a no-argument callback.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.ui.viewmodel.VideoViewModel

class ClearAuthErrors(
    private val videoViewModel: VideoViewModel,
    private val playerViewModel: VideoPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        videoViewModel.clearAuthError()
        playerViewModel.clearAuthError()
    }
}
