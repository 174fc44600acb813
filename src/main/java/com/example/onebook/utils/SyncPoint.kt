/*
 * Immutable value pairing a text id and an audio path with start and end times.
 */
package com.example.onebook.utils

data class SyncPoint(
    val textId: String,
    val audioPath: String,
    val startMs: Long,
    val endMs: Long
)
