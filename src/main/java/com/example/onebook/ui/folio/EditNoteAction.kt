/*
 * A click handler that marks its note as the one being edited and then opens the note dialog, by
 * setting both shared states in that order.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.MutableState
import com.example.onebook.data.model.UserNote

internal class EditNoteAction(
    private val note: UserNote,
    private val editingNote: MutableState<UserNote?>,
    private val showNoteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingNote.value = note
        showNoteDialog.value = true
    }
}
