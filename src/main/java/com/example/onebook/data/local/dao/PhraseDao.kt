/*
 * Saved phrases, newest first, either as a live Flow or as a one-shot list. They can also be read
 * per chapter, looked up by their text, or text and chapter, and written or removed. Deleting by
 * text or clearing the table affects every chapter.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.onebook.data.local.entities.Phrase
import kotlinx.coroutines.flow.Flow

@Dao
interface PhraseDao {
    /**
     * Emits again whenever the phrases table changes.
     */
    @Query("SELECT * FROM phrases ORDER BY addedTime DESC")
    fun getAllPhrases(): Flow<List<Phrase>>

    /**
     * Same query as getAllPhrases, but returns a single snapshot instead of observing.
     */
    @Query("SELECT * FROM phrases ORDER BY addedTime DESC")
    suspend fun getAllPhrasesDirect(): List<Phrase>

    /**
     * Live per-chapter list, newest first.
     */
    @Query("SELECT * FROM phrases WHERE sourceChapterPath = :chapterPath ORDER BY addedTime DESC")
    fun getPhrasesByChapter(chapterPath: String): Flow<List<Phrase>>
    
    /**
     * One-shot version of the chapter query, with no ORDER BY, so the row order is not defined.
     */
    @Query("SELECT * FROM phrases WHERE sourceChapterPath = :chapterPath")
    suspend fun getPhrasesByChapterSync(chapterPath: String): List<Phrase>

    /**
     * Room returns the first row the cursor yields if several phrases share this text in different
     * chapters, and null if none match.
     */
    @Query("SELECT * FROM phrases WHERE phrase = :phrase")
    suspend fun getPhrase(phrase: String): Phrase?

    @Query("SELECT * FROM phrases WHERE phrase LIKE :phrase")
    suspend fun getPhraseIgnoreCase(phrase: String): Phrase?
    
    @Query("SELECT * FROM phrases WHERE phrase = :phrase AND sourceChapterPath = :chapterPath")
    suspend fun getPhraseByTextAndChapter(phrase: String, chapterPath: String): Phrase?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhrase(phrase: Phrase): Long

    /**
     * Matched by primary key; an unknown key updates nothing.
     */
    @Update
    suspend fun updatePhrase(phrase: Phrase)

    /**
     * Matched by primary key only.
     */
    @Delete
    suspend fun deletePhrase(phrase: Phrase)

    /**
     * Removes every row with this exact text, whatever chapter it came from.
     */
    @Query("DELETE FROM phrases WHERE phrase = :text")
    suspend fun deletePhraseByText(text: String)

    /**
     * Empties the whole table.
     */
    @Query("DELETE FROM phrases")
    suspend fun deleteAllPhrases()
}
