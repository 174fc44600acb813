/*
 * Video resources, newest addedAt first, can be read as a live Flow or a one-shot list, or
 * filtered by channel. They can be found by id, by a set of ids or by source URL, inserted, and
 * deleted one at a time or in bulk. A live flag shows whether a URL is already stored.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.VideoResource
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoResourceDao {
    /**
     * Emits again whenever video_resources changes.
     */
    @Query("SELECT * FROM video_resources ORDER BY addedAt DESC")
    fun getAllVideos(): Flow<List<VideoResource>>

    /**
     * A one-shot snapshot of the same ordered list.
     */
    @Query("SELECT * FROM video_resources ORDER BY addedAt DESC")
    suspend fun getAllVideosOnce(): List<VideoResource>

    /**
     * Rows with a null channelId appear in every channel's list, alongside that channel's own
     * videos.
     */
    @Query("SELECT * FROM video_resources WHERE channelId IS NULL OR channelId = :channelId ORDER BY addedAt DESC")
    fun getVideosByChannel(channelId: Long): Flow<List<VideoResource>>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM video_resources WHERE id = :id")
    suspend fun getVideoById(id: Long): VideoResource?

    @Query("SELECT * FROM video_resources WHERE id IN (:ids)")
    suspend fun getVideosByIds(ids: List<Long>): List<VideoResource>

    /**
     * Returns the first matching row, or null when the URL is not stored.
     */
    @Query("SELECT * FROM video_resources WHERE sourceUrl = :url LIMIT 1")
    suspend fun getVideoByUrl(url: String): VideoResource?

    @Query("SELECT * FROM video_resources WHERE sourceUrl = :url LIMIT 1")
    fun observeVideoByUrl(url: String): Flow<VideoResource?>

    /**
     * REPLACE overwrites a row with a clashing key and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideo(video: VideoResource): Long

    /**
     * Matched by primary key only.
     */
    @Delete
    suspend fun deleteVideo(video: VideoResource)

    /**
     * Changes the category of all listed rows in one statement; ids with no row are skipped.
     */
    @Query("UPDATE video_resources SET category = :category WHERE id IN (:ids)")
    suspend fun updateVideosCategory(ids: List<Long>, category: String)

    /**
     * EXISTS yields 0 or 1, mapped to Boolean, and the Flow emits again as rows are added or
     * removed.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM video_resources WHERE sourceUrl = :url)")
    fun isVideoExists(url: String): Flow<Boolean>

    /**
     * Ids with no row are skipped, and an empty list deletes nothing.
     */
    @Query("DELETE FROM video_resources WHERE id IN (:ids)")
    suspend fun deleteVideosByIds(ids: List<Long>)
}
