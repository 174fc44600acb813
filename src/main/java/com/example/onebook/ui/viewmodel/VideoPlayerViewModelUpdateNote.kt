/*
 * Replaces a note's content inside a reading's stored notes JSON. It saves the re-encoded copy
 * through the DAO, then publishes it as the current reading.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.UserNote
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal suspend fun VideoPlayerViewModel.replaceNoteInReading(
    reading: IntensiveReading,
    noteId: String,
    content: String
) {
    val type = object : TypeToken<List<UserNote>>() {}.type
    // Null JSON decodes to null and malformed JSON throws; both give an empty list, which is then
    // saved as "[]".
    val currentNotes = try {
        Gson().fromJson<List<UserNote>>(reading.notesJson, type)?.toMutableList() ?: mutableListOf()
    } catch (e: Exception) { mutableListOf() }

    // Every note with a matching id gets the new content
    val updatedNotes = currentNotes.map { if (it.id == noteId) it.copy(content = content) else it }
    val newNotesJson = Gson().toJson(updatedNotes)
    val updated = reading.copy(notesJson = newNotesJson)
    intensiveReadingDao.updateIntensiveReading(updated)
    _currentIntensiveReading.value = updated
}
