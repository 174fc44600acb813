/*
 * Opens the note dialog for a captured note by writing both shared states.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.data.model.UserNote

internal class EditNoteAction(
    private val note: UserNote,
    private val editingNote: MutableState<UserNote?>,
    private val showNoteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingNote.value = note
        // This action only opens the dialog; it never sets the flag back to false.
        showNoteDialog.value = true
    }
}
