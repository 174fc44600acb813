/*
 * A click handler that sends the id of its bound note to the delete callback, so each note row
 * gets its own handler.
 */
package com.example.onebook.ui.folio

import com.example.onebook.data.model.UserNote

internal class DeleteNoteAction(
    private val onDeleteNote: (String) -> Unit,
    private val note: UserNote
) : () -> Unit {
    override fun invoke() {
        onDeleteNote(note.id)
    }
}
