/*
 * Room access to channels: one Flow of every channel in display order, plus insert, single or
 * batch update, and delete.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.onebook.data.local.entities.Channel
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    /**
     * Lower orderIndex comes first, and equal orderIndex falls back to the newest createdAt.
     */
    @Query("SELECT * FROM channels ORDER BY orderIndex ASC, createdAt DESC")
    fun getAllChannels(): Flow<List<Channel>>

    /**
     * REPLACE overwrites a row with the same key; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannel(channel: Channel): Long

    @Update
    suspend fun updateChannel(channel: Channel)

    /**
     * Writes several changed channels, for example new orderIndex values, in one call, with each
     * row matched by primary key.
     */
    @Update
    suspend fun updateChannels(channels: List<Channel>)

    /**
     * Rows are matched by primary key, so the other fields of the passed channel do not matter.
     */
    @Delete
    suspend fun deleteChannel(channel: Channel)
}
