/*
 * Orders notes by createdAt in descending order, so the newest note comes first.
 */
package com.example.onebook.ui.folio

import com.example.onebook.data.model.UserNote

internal class NewestNoteFirst : Comparator<UserNote> {
    override fun compare(a: UserNote, b: UserNote): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
