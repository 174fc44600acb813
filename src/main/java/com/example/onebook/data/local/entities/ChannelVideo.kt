/*
 * Room row for channel_videos, tied to its channel through channelId with cascade delete. The
 * unique sourceUrl index makes a second insert of the same URL conflict, even under another
 * channel.
 */
package com.example.onebook.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A video listed in a subscribed channel's feed; deleted with its channel.
 */
@Entity(
    tableName = "channel_videos",
    foreignKeys = [ForeignKey(
        entity = Channel::class,
        parentColumns = ["id"],
        childColumns = ["channelId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("channelId"), Index(value = ["sourceUrl"], unique = true)]
)
/**
 * createdAt is stored as addedAt and order as videoOrder; createdAt defaults to construction time.
 */
data class ChannelVideo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelId: Long,
    val title: String,
    val duration: Long,
    val thumbUrl: String,
    val sourceUrl: String,
    val publishedAt: Long,
    @ColumnInfo(name = "addedAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "videoOrder") val order: Long = 0
)
