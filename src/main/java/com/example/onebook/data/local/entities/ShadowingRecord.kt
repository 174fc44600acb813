/*
 * Room entity storing one recorded shadowing attempt and its score for a video sentence.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate it.
 */
@Entity(tableName = "shadowing_records")
data class ShadowingRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val videoId: Long,
    val sentenceIndex: Int,
    val audioPath: String, 
    val translation: String? = null,
    val score: Int, 
    val timestamp: Long = System.currentTimeMillis()
)
