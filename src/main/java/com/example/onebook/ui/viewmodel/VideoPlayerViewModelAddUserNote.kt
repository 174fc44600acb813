/*
 * Adds a note to a reading by decoding its notes JSON with Gson, appending a new note,
 * re-encoding, saving through the DAO and then publishing the updated reading as the current one.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.UserNote
import com.google.gson.Gson
import java.util.UUID

suspend fun VideoPlayerViewModel.addUserNote(reading: IntensiveReading, content: String) {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the List<UserNote> element type, which a plain
        // List class would lose to erasure.
        val type = AddNoteListTypeToken().type

        // Unparseable or missing notes JSON starts a fresh list
        val currentNotes = try {
            // Gson returns null for null or empty input, so the elvis turns that into an empty
            // list.
            gson.fromJson<List<UserNote>>(reading.notesJson, type)?.toMutableList() ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf<UserNote>()
        }

        val note = UserNote(
            id = UUID.randomUUID().toString(),
            content = content,
            createdAt = System.currentTimeMillis()
        )

        currentNotes.add(note)
        val updatedReading = reading.copy(notesJson = gson.toJson(currentNotes))
        // Saving comes before the state update, so if the DAO call throws, the published reading
        // stays unchanged.
        intensiveReadingDao.updateIntensiveReading(updatedReading)
        _currentIntensiveReading.value = updatedReading
    }
