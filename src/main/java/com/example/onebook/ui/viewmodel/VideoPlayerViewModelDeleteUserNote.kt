/*
 * Removes a note by id from a reading's notes JSON, saves the rewritten reading through the DAO
 * and publishes it as the current reading.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.UserNote
import com.google.gson.Gson

suspend fun VideoPlayerViewModel.deleteUserNote(reading: IntensiveReading, noteId: String) {
        val gson = Gson()
        val type = DeleteNoteListTypeToken().type

        // Unparseable or missing notes JSON starts a fresh list
        val currentNotes = try {
            gson.fromJson<List<UserNote>>(reading.notesJson, type)?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf<UserNote>()
        }

        // Drops every note with this id; an unknown id leaves the list as it was, yet the reading
        // is still saved and republished.
        val updatedNotes = currentNotes.filter { it.id != noteId }
        val updatedReading = reading.copy(notesJson = gson.toJson(updatedNotes))
        // Persist first, then update state, so observers only see a reading whose save did not
        // throw.
        intensiveReadingDao.updateIntensiveReading(updatedReading)
        _currentIntensiveReading.value = updatedReading
    }
