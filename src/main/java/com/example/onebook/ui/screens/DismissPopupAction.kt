/*
 * Wraps the player view model's popup dismissal as a no-argument callback object.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class DismissPopupAction(
    private val playerViewModel: VideoPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        playerViewModel.dismissPopup()
    }
}
