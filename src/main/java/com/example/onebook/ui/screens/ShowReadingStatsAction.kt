/*
 * A no-argument function object that selects its captured book by storing it in
 * readingTimeDialogBook, which overwrites any earlier selection.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.Book

internal class ShowReadingStatsAction(
    private val book: Book,
    private val readingTimeDialogBook: MutableState<Book?>,
) : () -> Unit {
    override fun invoke() {
        readingTimeDialogBook.value = book
    }
}
