/*
 * Click callback that hands the captured note's id to the supplied delete handler.
 */
package com.example.onebook.ui.screens

import com.example.onebook.data.model.UserNote

internal class DeleteNoteAction(
    private val onDeleteNote: (String) -> Unit,
    private val note: UserNote,
) : () -> Unit {
    override fun invoke() {
        onDeleteNote(note.id)
    }
}
