/*
 * Maps a stream of intensive readings to the user notes stored in each reading's JSON.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.UserNote
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun notesFromReadingFlow(readings: Flow<IntensiveReading?>): Flow<List<UserNote>> = readings.map { reading ->
                if (reading == null) {
                    emptyList()
                } else {
                    try {
                        // A TypeToken is needed because the list's element type is lost at runtime
                        // without it.
                        val type = object : TypeToken<List<UserNote>>() {}.type
                        Gson().fromJson<List<UserNote>>(reading.notesJson, type) ?: emptyList()
                    } catch (e: Exception) {
                        // A null reading, a null parse result or any parse error all yield an
                        // empty list.
                        emptyList()
                    }
                }
            }
