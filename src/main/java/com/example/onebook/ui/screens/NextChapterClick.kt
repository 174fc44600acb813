/*
 * A no-argument click handler that asks the reader view model to load the next chapter.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.ReaderViewModel

private class NextChapterClick(private val readerViewModel: ReaderViewModel) : () -> Unit {
    override fun invoke() = readerViewModel.loadNextChapter()
}
