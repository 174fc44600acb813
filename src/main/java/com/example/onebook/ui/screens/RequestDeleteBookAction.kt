/*
 * A no-argument function object that marks its captured book for deletion by storing it in
 * bookToDelete, without deleting anything itself.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

import com.example.onebook.data.local.entities.Book

internal class RequestDeleteBookAction(
    private val book: Book,
    private val bookToDelete: MutableState<Book?>,
) : () -> Unit {
    override fun invoke() {
        bookToDelete.value = book
    }
}
