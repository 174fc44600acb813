/*
 * Loads the book at the given chapter path, but only when the book id is positive.
 */
package com.example.onebook.ui.folio

import com.example.onebook.ui.viewmodel.ReaderViewModel

internal fun loadBookIfKnown(
    bookId: Long,
    viewModel: ReaderViewModel,
    chapterPath: String
) {
    if (bookId > 0L) {
        viewModel.loadBook(bookId, chapterPath)
    }
}
