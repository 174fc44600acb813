/*
 * Room entity describing a video, playable from a stream URL or local path, with optional subtitle
 * path, channel, source URL and headers.
 */
package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * addedAt takes the time the object is constructed, not the insert time.
 */
@Entity(tableName = "video_resources")
data class VideoResource(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val duration: Long = 0,
    val thumbUrl: String = "",
    val streamUrl: String?,
    val localPath: String? = null,
    val subtitlePath: String? = null,
    val channelId: Long? = null,
    val category: String = "其他",
    val tags: String = "其他",
    val sourceUrl: String? = null,
    val headers: String? = null,
    val addedAt: Long = System.currentTimeMillis()
)
