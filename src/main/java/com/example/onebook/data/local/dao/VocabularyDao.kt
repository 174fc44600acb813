/*
 * Saved vocabulary words, newest first, as a live Flow or a one-shot list. They can also be
 * filtered by book or chapter, and looked up by word alone, by word and chapter, or by word and
 * book. A chapter row matches when its sourceChapterPath equals either the path argument or the
 * file-name argument. A null argument matches nothing, since = NULL is never true in SQL.
 */
package com.example.onebook.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.onebook.data.local.entities.Vocabulary
import kotlinx.coroutines.flow.Flow

@Dao
interface VocabularyDao {
    /**
     * Emits again whenever the vocabularies table changes.
     */
    @Query("SELECT * FROM vocabularies ORDER BY addedTime DESC")
    fun getAllVocabularies(): Flow<List<Vocabulary>>

    /**
     * A one-shot snapshot of the same ordered list.
     */
    @Query("SELECT * FROM vocabularies ORDER BY addedTime DESC")
    suspend fun getAllVocabulariesDirect(): List<Vocabulary>

    /**
     * Only rows whose sourceBookId equals bookId appear.
     */
    @Query("SELECT * FROM vocabularies WHERE sourceBookId = :bookId ORDER BY addedTime DESC")
    fun getVocabulariesByBookId(bookId: Long): Flow<List<Vocabulary>>

    /**
     * Searches across all books and chapters and returns one row, or null.
     */
    @Query("SELECT * FROM vocabularies WHERE word = :word LIMIT 1")
    suspend fun getVocabularyByWord(word: String): Vocabulary?

    @Query("SELECT * FROM vocabularies WHERE word = :word AND sourceChapterPath = :chapterPath LIMIT 1")
    suspend fun getVocabularyByWordAndChapter(word: String, chapterPath: String?): Vocabulary?

    @Query("SELECT * FROM vocabularies WHERE sourceChapterPath = :chapterPath OR sourceChapterPath = :chapterFileName ORDER BY addedTime DESC")
    fun getVocabulariesByChapter(chapterPath: String?, chapterFileName: String?): Flow<List<Vocabulary>>

    /**
     * This overload returns every row for the word in one book; a null bookId returns an empty
     * list, even for rows whose sourceBookId is null.
     */
    @Query("SELECT * FROM vocabularies WHERE word = :word AND sourceBookId = :bookId")
    suspend fun getVocabularyByWord(word: String, bookId: Long?): List<Vocabulary>

    /**
     * REPLACE overwrites a row with a clashing key and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVocabulary(vocabulary: Vocabulary): Long

    /**
     * Matched by primary key only.
     */
    @Delete
    suspend fun deleteVocabulary(vocabulary: Vocabulary)

    /**
     * Removes the word from every book and chapter at once.
     */
    @Query("DELETE FROM vocabularies WHERE word = :word")
    suspend fun deleteVocabularyByWord(word: String)
}
