/*
 * A no-argument click handler that asks the reader view model to skip to the previous sentence.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.ReaderViewModel

private class PreviousSentenceClick(private val readerViewModel: ReaderViewModel) : () -> Unit {
    override fun invoke() = readerViewModel.skipToPreviousSentence()
}
