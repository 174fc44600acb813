/*
 * Keeps metadata for each subtitle line of a video, addressed by videoId and startTime. Callers
 * can upsert a line, watch all of a video's lines, read one line, or delete one line or the whole
 * video's set. updateTranslation returns the number of rows changed, so 0 means no row matched and
 * nothing was created.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.SubtitleMetadata
import kotlinx.coroutines.flow.Flow

@Dao
interface SubtitleMetadataDao {
    /**
     * REPLACE overwrites the existing row for a clashing key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(metadata: SubtitleMetadata)

    /**
     * There is no ORDER BY, so the row order is not defined; the Flow emits again whenever the
     * table changes.
     */
    @Query("SELECT * FROM subtitle_metadata WHERE videoId = :videoId")
    fun getMetadataForVideo(videoId: Long): Flow<List<SubtitleMetadata>>

    /**
     * Returns null when that line has no metadata.
     */
    @Query("SELECT * FROM subtitle_metadata WHERE videoId = :videoId AND startTime = :startTime")
    suspend fun getMetadata(videoId: Long, startTime: Long): SubtitleMetadata?

    @Query("UPDATE subtitle_metadata SET translation = :translation WHERE videoId = :videoId AND startTime = :startTime")
    suspend fun updateTranslation(videoId: Long, startTime: Long, translation: String): Int

    /**
     * Removes one line's row for that video and start time.
     */
    @Query("DELETE FROM subtitle_metadata WHERE videoId = :videoId AND startTime = :startTime")
    suspend fun deleteMetadata(videoId: Long, startTime: Long)

    /**
     * Deletes whole rows for the video, not only their translation column.
     */
    @Query("DELETE FROM subtitle_metadata WHERE videoId = :videoId")
    suspend fun clearTranslations(videoId: Long)
}
