/*
 * A no-argument function object that opens its captured book by passing book.id to
 * onOpenWithGalleLio.
 */
package com.example.onebook.ui.screens

import com.example.onebook.data.local.entities.Book

internal class OpenBookAction(
    private val onOpenWithGalleLio: (Long) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        onOpenWithGalleLio(book.id)
    }
}
