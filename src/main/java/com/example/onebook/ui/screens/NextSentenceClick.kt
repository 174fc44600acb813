/*
 * A no-argument click handler that asks the reader view model to skip to the next sentence.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.ReaderViewModel

private class NextSentenceClick(private val readerViewModel: ReaderViewModel) : () -> Unit {
    override fun invoke() = readerViewModel.skipToNextSentence()
}
