/*
 * Looks up stored levels for a batch of words, bulk-upserts levels, or reads every row.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.WordLevel

@Dao
interface WordLevelDao {
    /**
     * Only stored words come back, so the result can be shorter than the input, and its order does
     * not follow the input order.
     */
    @Query("SELECT * FROM word_levels WHERE word IN (:words)")
    suspend fun getWordLevels(words: List<String>): List<WordLevel>
    
    /**
     * REPLACE overwrites the rows whose keys clash with incoming ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWordLevels(wordLevels: List<WordLevel>)
    
    @Query("SELECT * FROM word_levels")
    suspend fun getAllWordLevels(): List<WordLevel>
}
