package com.example.onebook.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A subscribed channel. url is the channel's feed URL.
 */
@Entity(tableName = "channels")
data class Channel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val platform: String,
    val url: String,
    val thumbnailUrl: String,
    val description: String = "",
    val subscriberCount: String = "",
    val lastUpdated: String = "",
    @ColumnInfo(name = "orderIndex") val order: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * With no backing field, Room stores no column; it just reads url.
     */
    val feedUrl: String get() = url
}
