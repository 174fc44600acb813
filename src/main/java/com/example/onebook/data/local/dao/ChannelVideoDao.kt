/*
 * Keeps each channel's videos ordered by videoOrder. Callers can watch a channel's list, add
 * videos in bulk, remove one video or all of them, and read the smallest and largest videoOrder so
 * that new entries can go before or after the existing ones.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.ChannelVideo
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelVideoDao {
    @Query("SELECT * FROM channel_videos WHERE channelId = :channelId ORDER BY videoOrder ASC")
    fun getVideosByChannel(channelId: Long): Flow<List<ChannelVideo>>

    /**
     * REPLACE overwrites any row whose key clashes with an incoming one, so inserting the same
     * video again updates it rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideos(videos: List<ChannelVideo>)

    /**
     * Only this channel's rows are removed; other channels keep theirs.
     */
    @Query("DELETE FROM channel_videos WHERE channelId = :channelId")
    suspend fun clearChannelVideos(channelId: Long)

    /**
     * A video is identified within its channel by sourceUrl, so the same URL in another channel is
     * left alone.
     */
    @Query("DELETE FROM channel_videos WHERE channelId = :channelId AND sourceUrl = :sourceUrl")
    suspend fun deleteVideo(channelId: Long, sourceUrl: String)

    /**
     * MIN and MAX return null for a channel with no videos, so callers need their own starting
     * videoOrder.
     */
    @Query("SELECT MIN(videoOrder) FROM channel_videos WHERE channelId = :channelId")
    suspend fun getMinOrder(channelId: Long): Long?

    @Query("SELECT MAX(videoOrder) FROM channel_videos WHERE channelId = :channelId")
    suspend fun getMaxOrder(channelId: Long): Long?
}
