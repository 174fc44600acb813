/*
 * Robolectric tests run against the real Room database opened through AppDatabase.getDatabase and
 * DatabaseModule. They cover asset seeding of word levels, opening a version-24 file, the DAO
 * queries and the daily statistics. After each test the singleton is closed and cleared, so every
 * test, and the migration test midway, opens the file anew. Writes are suspend calls run inside
 * runBlocking.
 */
package com.example.onebook.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.di.DatabaseModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun closeDatabase() {
        // Closing before clearing releases the file handle, so the file can be deleted or
        // reopened.
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * filePath comes from the title, "Tide" giving "/books/Tide.epub", and progress is 0 unless
     * given.
     */
    private fun book(title: String, progress: Float = 0f) =
        Book(title = title, author = "A", coverPath = null, filePath = "/books/$title.epub", readingProgress = progress)

    /**
     * Every entry belongs to book 1; only the word and the chapter path vary, and the chapter is
     * what the chapter query filters on.
     */
    private fun vocabulary(word: String, chapter: String) = Vocabulary(
        word = word, partOfSpeech = "n.", definitionCn = "词", definitionEn = "word", contextSentence = "A $word.",
        difficulty = "A1", category = null, sourceBookId = 1, sourceChapterPath = chapter
    )

    @Test
    fun openingSeedsWordLevelsFromAssetsAndSharesOneInstance() = runBlocking {
        val db = DatabaseModule.provideAppDatabase(context)
        // The Hilt provider and the static accessor must hand out one object.
        assertSame(db, AppDatabase.getDatabase(context))
        // The unknown word yields no row rather than a null, so two of the three words come back.
        val levels = db.wordLevelDao().getWordLevels(listOf("book", "read", "nosuchword"))
        assertEquals(setOf("book", "read"), levels.map { it.word }.toSet())
        assertTrue(levels.all { it.cefrLevel == "A1" && !it.definitionEn.isNullOrEmpty() })
        // every level's asset is loaded
        val byLevel = db.wordLevelDao().getAllWordLevels().groupBy { it.cefrLevel }
        // Exactly the five levels from A1 to C1, and no others.
        assertEquals(setOf("A1", "A2", "B1", "B2", "C1"), byLevel.keys)
    }

    @Test
    fun migrationFrom24To26KeepsRows() = runBlocking {
        // The version 26 schema, less the table that 25 -> 26 adds, written as a version 24 file
        val fresh = DatabaseModule.provideAppDatabase(context)
        val ddl = mutableListOf<String>()
        // Reads the CREATE statements of every table, index and trigger. A NULL sql skips
        // automatic indexes, and the name filters drop SQLite's, Room's and Android's own tables.
        // Matching tbl_name also drops the new table's indexes.
        fresh.openHelper.readableDatabase.query(
            "SELECT sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' " +
                "AND name NOT LIKE 'room_%' AND name NOT LIKE 'android_%' AND tbl_name != 'book_reading_days'"
        ).use { c -> while (c.moveToNext()) ddl += c.getString(0) }
        closeDatabase()
        // The file is deleted only after the fresh database is closed, so it is rebuilt from
        // scratch below.
        context.deleteDatabase("onebook_database")

        val file = context.getDatabasePath("onebook_database").apply { parentFile?.mkdirs() }
        // A plain SQLiteDatabase writes no Room metadata. Setting version fills user_version,
        // which Room reads as the version to migrate from.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            ddl.forEach { old.execSQL(it) }
            // An explicit id of 7 lets the lookups and the reading-day row below target this book.
            old.execSQL("INSERT INTO books (id, title, author, coverPath, filePath, totalChapters, currentChapterIndex, currentPosition, readingProgress, lastReadTime, isArchived, isImporting, importProgress) VALUES (7, 'Old Book', 'Me', NULL, '/b.epub', 3, 1, 0, 0.5, 1, 0, 0, 0)")
            old.execSQL("INSERT INTO vocabularies (word, partOfSpeech, definitionCn, definitionEn, contextSentence, difficulty, category, sourceBookId, sourceChapterPath, addedTime, reviewCount, masteryLevel) VALUES ('harbour', 'n.', '港口', 'a port', 'The harbour.', 'B1', NULL, 7, 'ch1.xhtml', 5, 0, 0)")
            old.version = 24
        }

        // Opening the file runs the migrations from 24 upward over the rows written above.
        val db = AppDatabase.getDatabase(context)
        assertEquals("Old Book", db.bookDao().getBookById(7)?.title)
        assertEquals("harbour", db.vocabularyDao().getVocabularyByWord("harbour")?.word)
        // the new table works and follows its book
        db.bookReadingDayDao().addDuration(7, "2026-12-01", 1000)
        assertEquals(1000L, db.bookReadingDayDao().sumDurationForBook(7))
        // The copied schema carries no word-level rows, so a non-empty list shows that opening the
        // migrated file loads them.
        assertTrue(db.wordLevelDao().getAllWordLevels().isNotEmpty())
    }

    @Test
    fun daoQueriesTheJobsRestOn() = runBlocking {
        val db = AppDatabase.getDatabase(context)
        val bookDao = db.bookDao()
        // insertBook returns the new row's id, used for every later call on this book.
        val id = bookDao.insertBook(book("Tide"))
        bookDao.insertBook(book("Done", progress = 1f))
        // One call sets both the progress and the current chapter index.
        bookDao.updateReadingProgress(id, 0.4f, 2)
        assertEquals(0.4f, bookDao.getBookById(id)!!.readingProgress, 0f)
        assertEquals(2, bookDao.getBookById(id)!!.currentChapterIndex)
        // Only "Done" at progress 1 counts as read; "Tide" at 0.4 does not, so the count is 1.
        assertEquals(1, bookDao.getReadBooksCount())

        val vocabularyDao = db.vocabularyDao()
        vocabularyDao.insertVocabulary(vocabulary("harbour", "/books/1/ch1.xhtml"))
        vocabularyDao.insertVocabulary(vocabulary("anchor", "/books/1/ch2.xhtml"))
        // first() takes the flow's first emission, which holds the one word from that chapter.
        val inChapter = vocabularyDao.getVocabulariesByChapter("/books/1/ch1.xhtml", null).first()
        assertEquals(listOf("harbour"), inChapter.map { it.word })

        // reading days add up per book and go with the book
        val days = db.bookReadingDayDao()
        days.addDuration(id, "2026-12-01", 300_000)
        // The same book and day again: 300,000 + 120,000 = 420,000 ms kept in one row, not two.
        days.addDuration(id, "2026-12-01", 120_000)
        assertEquals(420_000L, days.getDaysForBook(id).single().durationMs)
        bookDao.deleteBook(bookDao.getBookById(id)!!)
        // Deleting the book takes its days with it, and the sum over no rows is null rather than
        // 0.
        assertNull(days.sumDurationForBook(id))
    }

    @Test
    fun statisticsAddUpByDayAndMonth() = runBlocking {
        val db = AppDatabase.getDatabase(context)
        val stats = StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao())
        val bookId = db.bookDao().insertBook(book("Tide"))
        stats.addReadingTime(60_000, bookId)
        stats.addReadingTime(30_000, bookId)
        // 60,000 + 30,000 + 0 = 90,000 ms, all on today, so the zero call adds nothing.
        stats.addReadingTime(0, bookId)
        val now = Date()
        // Year and month come from the current date, which is the day the three calls above
        // recorded.
        val year = SimpleDateFormat("yyyy", Locale.getDefault()).format(now).toInt()
        val month = SimpleDateFormat("MM", Locale.getDefault()).format(now).toInt()
        val month1 = stats.getStatsForMonth(year, month)
        assertEquals(90_000L, month1.single().totalReadTimeMs)
        assertEquals(90_000L, db.bookReadingDayDao().sumDurationForBook(bookId))
        assertEquals(90_000L, stats.getTotalReadTime())
        // Reading on one day gives a streak of 1.
        assertEquals(1, stats.getStreak())
    }
}
