/*
 * A reader-navigation callback that ignores its book, chapter and sentence arguments.
 */
package com.example.onebook.ui.screens

private data object NoOpReaderNavigation : (Long, String, String) -> Unit {
    override fun invoke(bookId: Long, chapterPath: String, contextSentence: String): Unit = Unit
}
