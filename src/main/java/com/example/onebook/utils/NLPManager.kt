/*
 * Splits text into trimmed sentences using the platform sentence BreakIterator with US rules.
 * Initialisation does nothing, and entity extraction emits only a single empty list.
 */
package com.example.onebook.utils

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.BreakIterator
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Singleton
class NLPManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    suspend fun init() {
        // No initialization needed.
    }

    fun tokenizeSentences(text: String): List<String> {
        val iterator = BreakIterator.getSentenceInstance(Locale.US)
        iterator.setText(text)
        val sentences = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        // Each boundary pair from the iterator gives one sentence. On empty text, next() returns
        // DONE at once and the list stays empty.
        while (end != BreakIterator.DONE) {
            sentences.add(text.substring(start, end).trim())
            start = end
            end = iterator.next()
        }
        // Trimming whitespace-only text such as "  " leaves an empty string, which is dropped
        // here.
        return sentences.filter { it.isNotEmpty() }
    }

    fun extractEntities(text: String): Flow<List<String>> = flow {
        // Entity extraction is not implemented; emits an empty list.
        emit(emptyList())
    }
}
