/*
 * Immutable note record holding an id, text content and creation time.
 */
package com.example.onebook.data.model

data class UserNote(
    val id: String,
    val content: String,
    val createdAt: Long
)
