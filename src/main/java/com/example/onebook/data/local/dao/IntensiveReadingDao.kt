/*
 * Intensive-reading entries can be reached by id, by the chapter they came from, by a video and
 * start time, or by their original text. The by-chapter Flow keeps a screen live, while the
 * suspend methods serve one-off checks and edits. Removal works by entity, by id, or for the whole
 * table.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.onebook.data.local.entities.IntensiveReading
import kotlinx.coroutines.flow.Flow

@Dao
interface IntensiveReadingDao {
    /**
     * Returns the chapter's readings in the order they were saved and re-emits on any table change.
     */
    @Query("SELECT * FROM intensive_readings WHERE sourceChapterPath = :chapterPath ORDER BY addedTime ASC")
    fun getReadingsByChapter(chapterPath: String): Flow<List<IntensiveReading>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM intensive_readings WHERE id = :id")
    suspend fun getReadingById(id: Long): IntensiveReading?

    @Query("SELECT * FROM intensive_readings WHERE videoId = :videoId AND startTime = :startTime LIMIT 1")
    suspend fun getIntensiveReading(videoId: Long, startTime: Long): IntensiveReading?

    @Query("SELECT * FROM intensive_readings WHERE originalText = :text")
    suspend fun getReadingsByText(text: String): List<IntensiveReading>

    /**
     * Unlike the exact match above, LIKE in SQLite ignores case for ASCII letters only, and any %
     * or _ in the argument acts as a wildcard.
     */
    @Query("SELECT * FROM intensive_readings WHERE originalText LIKE :text")
    suspend fun getReadingsByTextIgnoreCase(text: String): List<IntensiveReading>

    /**
     * REPLACE overwrites a row with the same key and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReading(reading: IntensiveReading): Long

    @Update
    suspend fun updateIntensiveReading(reading: IntensiveReading)

    /**
     * Matched by primary key only.
     */
    @Delete
    suspend fun deleteIntensiveReading(reading: IntensiveReading)

    /**
     * Empties the whole table.
     */
    @Query("DELETE FROM intensive_readings")
    suspend fun deleteAllReadings()

    /**
     * Counts every entry across all chapters and videos.
     */
    @Query("SELECT COUNT(*) FROM intensive_readings")
    suspend fun getCount(): Int

    /**
     * Deletes without loading the row first; an unknown id does nothing.
     */
    @Query("DELETE FROM intensive_readings WHERE id = :id")
    suspend fun deleteReadingById(id: Long)
}
