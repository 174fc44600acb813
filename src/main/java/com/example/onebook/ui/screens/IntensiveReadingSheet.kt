/*
 * Lays out one sentence's study sheet: the subtitle and any translation, then a spinner while
 * loading, the AI analysis once it exists, or a button that requests it. Whether save or delete is
 * offered depends on hasResult and analysis, and every change leaves through the onRequest
 * callbacks. The sheet itself holds only editingNote and showNoteDialog, which decide whether the
 * note dialog adds or edits. The dialog is drawn after the column, so it is outside the scroll.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.UserNote

/**
 * Sentence study sheet: the AI analysis of one sentence, saving or removing it, and the notes of a
 * saved reading. Notes can be added only once the reading is saved (hasResult).
 */
@Composable
fun IntensiveReadingSheet(
    currentSubtitle: String,
    currentTranslation: String,
    analysis: SentenceAnalysis?,
    notes: List<UserNote>,
    loading: Boolean,
    hasResult: Boolean,
    onRequestSave: () -> Unit,
    onRequestDelete: () -> Unit,
    onRequestAddNote: (String) -> Unit,
    onRequestUpdateNote: (String, String) -> Unit,
    onRequestDeleteNote: (String) -> Unit,
    onRequestAnalysis: () -> Unit,
    onDismiss: () -> Unit
) {
    // null while adding and the note being changed while editing; the dialog title and the save
    // action both branch on it.
    val editingNote = remember { mutableStateOf<UserNote?>(null) }
    val showNoteDialog = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(currentSubtitle, style = MaterialTheme.typography.titleMedium)
        // A blank translation is skipped instead of being drawn as an empty line.
        if (currentTranslation.isNotBlank()) Text(currentTranslation, style = MaterialTheme.typography.bodyMedium)
        // loading is checked first, so while a request runs the spinner replaces any analysis
        // already held.
        when {
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                Text("AI 分析中…", modifier = Modifier.padding(start = 12.dp))
            }
            analysis != null -> {
                Text(analysis.translation, style = MaterialTheme.typography.bodyLarge)
                analysis.phrases.forEach { Text("• ${it.phrase}：${it.definition}  ${it.explanation}") }
                analysis.grammar.forEach { Text("▸ ${it.segment}：${it.explanation}") }
                // background and oneLineSummary are optional, so their lines appear only when
                // present.
                analysis.background?.let { Text("背景：$it") }
                analysis.oneLineSummary?.let { Text("总结：$it") }
            }
            else -> Button(onClick = onRequestAnalysis) { Text("AI 精读分析") }
        }
        // hasResult decides first: a saved reading offers 取消收藏, and an unsaved one offers 收藏精读
        // only once an analysis exists, so nothing can be saved before analysing.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (hasResult) TextButton(onClick = onRequestDelete) { Text("取消收藏") }
            else if (analysis != null) Button(onClick = onRequestSave) { Text("收藏精读") }
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
        if (hasResult) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("笔记", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // Clearing editingNote before opening makes the dialog start empty and save as a
                // new note.
                TextButton(onClick = { editingNote.value = null; showNoteDialog.value = true }) { Text("添加笔记") }
            }
            notes.forEach { note ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(note.content, modifier = Modifier.weight(1f))
                    // The edit and delete actions are built for each note, so every button acts on
                    // its own row's note.
                    IconButton(onClick = EditNoteAction(note, editingNote, showNoteDialog)) { Icon(Icons.Default.Edit, "编辑笔记") }
                    IconButton(onClick = DeleteNoteAction(onRequestDeleteNote, note)) { Icon(Icons.Default.Delete, "删除笔记") }
                }
            }
        }
    }
    if (showNoteDialog.value) {
        // Keyed on editingNote.value, so the text is reset to that note's content, or to empty for
        // a new note, whenever the note changes. It also leaves composition when the dialog
        // closes, so each opening starts fresh.
        val text = remember(editingNote.value) { mutableStateOf(editingNote.value?.content ?: "") }
        // Save calls onRequestUpdateNote with the note's id and the new text when editing, or
        // onRequestAddNote otherwise, and passes empty text on as it is. Either way the dialog
        // closes, but editingNote keeps its value until the next 添加笔记 clears it.
        AlertDialog(
            onDismissRequest = { showNoteDialog.value = false },
            title = { Text(if (editingNote.value == null) "添加笔记" else "编辑笔记") },
            text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }) },
            confirmButton = {
                TextButton(onClick = {
                    editingNote.value?.let { onRequestUpdateNote(it.id, text.value) } ?: onRequestAddNote(text.value)
                    showNoteDialog.value = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showNoteDialog.value = false }) { Text("取消") } }
        )
    }
}
