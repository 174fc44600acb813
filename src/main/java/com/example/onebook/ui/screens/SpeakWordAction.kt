/*
 * Callback that asks the player view model to speak the word in the popup state it was built with.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class SpeakWordAction(
    private val playerViewModel: VideoPlayerViewModel,
    private val popupState: VideoPlayerViewModel.WordPopupState
) : () -> Unit {
    override fun invoke() {
        playerViewModel.speak(popupState.word)
    }
}
