/*
 * Stores shadowing records and observes a video's records, newest timestamp first.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.ShadowingRecord
import kotlinx.coroutines.flow.Flow

@Dao
interface ShadowingRecordDao {
    /**
     * Returns the row id; a clashing key replaces the old record.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: ShadowingRecord): Long

    @Query("SELECT * FROM shadowing_records WHERE videoId = :videoId ORDER BY timestamp DESC")
    fun getRecordsForVideo(videoId: Long): Flow<List<ShadowingRecord>>
}
