/*
 * Composes the sentence-analysis sheet as one LazyColumn of a header row, the optional context
 * sentence, the analysis card, the notes card and an insert button, with a note-edit dialog drawn
 * outside the list. All data arrives as parameters and every change leaves through the callbacks;
 * the only local state is which note is being edited and whether its dialog shows. Buttons are
 * enabled from isLoading, isSaved and analysis, so the sheet changes only when the caller passes
 * new values for these.
 */
package com.example.onebook.ui.folio

import com.example.onebook.ui.ai.AiConfigActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.UserNote

/**
 * The sentence sheet: the sentence with speech, retry, save/delete and close, the analysis card,
 * the notes of the saved reading (add, edit, delete) and the action that inserts the translation
 * as a note. Notes and the insert need a saved reading.
 */
@Composable
internal fun FolioIntensiveReadingSheet(
    word: String,
    context: String,
    analysis: SentenceAnalysis?,
    notes: List<UserNote>,
    isLoading: Boolean,
    isSaved: Boolean,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onAddNote: (String) -> Unit,
    onEditNote: (String, String) -> Unit,
    onDeleteNote: (String) -> Unit,
    onRetry: () -> Unit,
    onTtsClick: () -> Unit,
    onClose: () -> Unit,
    isAiConfigReady: Boolean
) {
    // Read here because the analysis card's settings callback runs outside composition, where
    // LocalContext cannot be read.
    val localContext = LocalContext.current
    // The dialog at the end of this function shows only while a note is set here and the flag
    // below is true.
    val editingNote = remember { mutableStateOf<UserNote?>(null) }
    val showNoteDialog = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all width the icons leave, so the icons keep their
                // size.
                Box(modifier = Modifier.weight(1f)) { FolioSheetTitleText(word) }
                IconButton(onClick = onTtsClick, content = FolioSheetSlots.speakIcon)
                // Retry is disabled while an analysis is in flight.
                IconButton(onClick = onRetry, enabled = !isLoading, content = FolioSheetSlots.retryIcon)
                // Saving needs an analysis; a saved reading can always be deleted.
                IconButton(
                    onClick = if (isSaved) onDelete else onSave,
                    enabled = isSaved || analysis != null,
                    content = if (isSaved) FolioSheetSlots.savedIcon else FolioSheetSlots.unsavedIcon
                )
                IconButton(onClick = onClose, content = FolioSheetSlots.closeIcon)
            }
        }

        // The sentence around the selection, unless the selection is the whole sentence
        if (context != word) {
            item {
                Text(
                    text = context,
                    color = Color(0xFF171717),
                    fontSize = 17.sp,
                    lineHeight = 26.sp
                )
            }
        }

        item {
            // The settings callback opens AiConfigActivity with the context captured above, from a
            // non-activity context in a new task.
            IntensiveSentenceCard(
                analysis = analysis,
                isAnalyzing = isLoading,
                isAiConfigReady = isAiConfigReady,
                onOpenAiSettings = { AiConfigActivity.start(localContext) },
                savedByInsert = false
            )
        }

        item {
            // Add and delete go straight to the caller; edit hands the note and both dialog states
            // to EditNoteAction and invokes the result at once.
            IntensiveReadingNotesCard(
                notes = notes,
                onSave = onAddNote,
                onDelete = onDeleteNote,
                onEdit = { note -> EditNoteAction(note, editingNote, showNoteDialog)() }
            )
        }

        item {
            // For example, with an analysis loaded but isSaved false the button stays disabled,
            // and it turns off again while a retry is loading.
            Spacer(modifier = Modifier.height(16.dp))
            // Insertion requires a finished analysis and a saved reading. The sheet closes right
            // after the insert.
            Button(
                onClick = {
                    analysis?.let { onAddNote(it.translation) }
                    onClose()
                },
                enabled = !isLoading && analysis != null && isSaved,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandGreen,
                    contentColor = Color.White,
                    disabledContainerColor = BrandGreen.copy(alpha = 0.45f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f)
                ),
                content = FolioSheetSlots.insertNoteLabel
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // Dismissing clears only the flag, so editingNote keeps the last note while the dialog is
    // hidden.
    editingNote.value?.takeIf { showNoteDialog.value }?.let { note ->
        val draft = remember(note) { mutableStateOf(note.content) }
        // draft lives inside this branch, so it is dropped when the dialog closes and each opening
        // starts from the note's content; confirm is disabled for blank drafts and sends the note
        // id with the draft to onEditNote.
        AlertDialog(
            onDismissRequest = { showNoteDialog.value = false },
            title = FolioSheetSlots.noteDialogTitle,
            text = { TextField(value = draft.value, onValueChange = { draft.value = it }) },
            confirmButton = {
                IconButton(
                    onClick = {
                        onEditNote(note.id, draft.value)
                        showNoteDialog.value = false
                    },
                    enabled = draft.value.isNotBlank(),
                    content = FolioSheetSlots.saveNoteIcon
                )
            },
            dismissButton = { IconButton(onClick = { showNoteDialog.value = false }, content = FolioSheetSlots.closeIcon) }
        )
    }
}
