/*
 * A callable action that forwards each call to the player view model's logAllVocabulary.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoPlayerViewModel

internal class LogAllVocabularyAction(
    private val playerViewModel: VideoPlayerViewModel
) : () -> Unit {
    override fun invoke() {
        playerViewModel.logAllVocabulary()
    }
}
