/*
 * A composable lambda object that makes the same choice as AiLookupActivity.onCreate. It shows the
 * word sheet when mode is the string "word", which equals MODE_WORD, and the intensive sheet
 * otherwise, with activity.finish() as the close action in both cases. Here chapterPath is always
 * non-null.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.Composable

private class AiLookupContent(
    private val mode: String,
    private val activity: AiLookupActivity,
    private val selectedText: String,
    private val contextText: String,
    private val bookId: Long,
    private val chapterPath: String,
    private val openSavedOnly: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (mode == "word") {
            activity.WordLookupContent(
                selectedText = selectedText,
                contextText = contextText,
                onFinish = { activity.finish() }
            )
        } else {
            activity.IntensiveReadingContent(
                selectedText = selectedText,
                contextText = contextText,
                bookId = bookId,
                chapterPath = chapterPath,
                openSavedOnly = openSavedOnly,
                onFinish = { activity.finish() }
            )
        }
    }
}
