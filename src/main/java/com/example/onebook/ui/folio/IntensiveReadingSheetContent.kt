/*
 * Renders the intensive-reading sheet for a selected text. Its loading and saved flags come from
 * the passed states, and each sheet action is routed to a view model call. Save and delete also
 * notify the saved-vocabularies listener, if one is set. The note actions work only once a saved
 * reading exists.
 */
package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.UserNote
import com.example.onebook.ui.viewmodel.ReaderViewModel

import com.gallelio.GalleLio

import java.util.UUID

@Composable
internal fun ColumnScope.IntensiveReadingSheetContent(
    contextText: String,
    selectedText: String,
    notes: List<UserNote>,
    openSavedOnly: Boolean,
    isAiConfigReady: Boolean,
    analysis: State<SentenceAnalysis?>,
    isAnalyzing: State<Boolean>,
    currentIntensiveReading: State<IntensiveReading?>,
    savedByInsert: MutableState<Boolean>,
    viewModel: ReaderViewModel,
    onFinish: () -> Unit
) {
    // A blank or whitespace-only context falls back to the selected text. loadSavedOrAnalyze uses
    // the same rule, so lookups, analysis and saves all use the same pair.
    val context = if (contextText.isBlank()) selectedText else contextText
    FolioIntensiveReadingSheet(
        word = selectedText,
        context = context,
        analysis = analysis.value,
        notes = notes,
        // Loading only while analysing; without AI settings the card shows the link to them
        isLoading = !openSavedOnly && isAnalyzing.value,
        isSaved = currentIntensiveReading.value != null || savedByInsert.value,
        onSave = {
            val result = analysis.value
            if (result != null) {
                // Nothing is saved while there is no analysis result. The callback only reports
                // whether the insert succeeded.
                viewModel.saveIntensiveReading(selectedText, context, result) { success ->
                    if (success) {
                        // savedByInsert keeps isSaved true even while currentIntensiveReading is
                        // still null after the insert.
                        savedByInsert.value = true
                        // Each notification carries a fresh random UUID string, so successive
                        // calls get different values.
                        GalleLio.get().onGetSavedVocabulariesListener?.onGetSavedVocabularies(UUID.randomUUID().toString())
                    }
                }
            }
        },
        onDelete = {
            val reading = currentIntensiveReading.value
            if (reading != null) {
                // The insert flag is cleared first; otherwise isSaved would stay true after the
                // delete.
                savedByInsert.value = false
                viewModel.deleteIntensiveReading(reading)
                GalleLio.get().onGetSavedVocabulariesListener?.onGetSavedVocabularies(UUID.randomUUID().toString())
            }
        },
        onAddNote = { content ->
            val reading = currentIntensiveReading.value
            if (reading != null) {
                // Adding, editing and deleting notes all need the saved reading's id, so they do
                // nothing until a reading exists.
                viewModel.addNoteToIntensiveReading(reading.id, content)
            }
        },
        onEditNote = { noteId, content ->
            val reading = currentIntensiveReading.value
            if (reading != null) {
                viewModel.updateNoteInReading(reading.id, noteId, content)
            }
        },
        onDeleteNote = { noteId ->
            val reading = currentIntensiveReading.value
            if (reading != null) {
                viewModel.deleteNoteFromReading(reading.id, noteId)
            }
        },
        onRetry = {
            if (isAiConfigReady && !openSavedOnly) {
                // Retry runs only when AI settings are ready and the sheet was not opened for
                // saved readings only.
                viewModel.analyzeSentence(selectedText, context)
            }
        },
        onTtsClick = {
            viewModel.playTts(selectedText)
        },
        onClose = {
            viewModel.clearAnalysisResult()
            onFinish()
        },
        // A saved reading is shown without the AI settings prompt
        isAiConfigReady = isAiConfigReady || openSavedOnly
    )
}
