/*
 * Click action that opens a saved word at its source, preferring the video position over the book
 * chapter.
 */
package com.example.onebook.ui.screens

import com.example.onebook.data.local.entities.Vocabulary

internal data class VocabularyOpenAction(
    private val vocabulary: Vocabulary,
    private val onNavigateToVideo: (Long, Long) -> Unit,
    private val onNavigateToReader: (Long, String, String) -> Unit
) : () -> Unit {
    override fun invoke(): Unit {
        // Both video fields must be non-null; if only one is set, the book source is tried
        // instead.
        if (vocabulary.sourceVideoId != null && vocabulary.sourceStartTime != null) {
            onNavigateToVideo(vocabulary.sourceVideoId, vocabulary.sourceStartTime)
        } else if (vocabulary.sourceBookId != null && vocabulary.sourceChapterPath != null) {
            // A missing context sentence is passed as an empty string; if neither source is
            // complete, nothing happens.
            onNavigateToReader(vocabulary.sourceBookId, vocabulary.sourceChapterPath, vocabulary.contextSentence ?: "")
        }
    }
}
