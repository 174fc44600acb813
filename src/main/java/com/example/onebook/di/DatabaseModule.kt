/*
 * Builds the app's single Room database, carries the schema migrations from version 10 through 26,
 * and refills the word_levels table from bundled CEFR JSON assets. provideAppDatabase returns
 * AppDatabase.instance when it is already set; otherwise it builds the database with the
 * migrations, a callback and destructive fallback, then stores the result back in
 * AppDatabase.instance. populateWordLevels is shared by the create and open callbacks and by two
 * migrations; it empties word_levels, then loads each asset in its own transaction. Every DAO
 * provider takes the AppDatabase from provideAppDatabase and returns one DAO from it.
 */
package com.example.onebook.di

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.dao.BookDao
import com.example.onebook.data.local.dao.BookReadingDayDao
import com.example.onebook.data.local.dao.ChannelDao
import com.example.onebook.data.local.dao.ChannelVideoDao
import com.example.onebook.data.local.dao.ChapterDao
import com.example.onebook.data.local.dao.DailyStatsDao
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.PhraseDao
import com.example.onebook.data.local.dao.ReadingProgressDao
import com.example.onebook.data.local.dao.ShadowingRecordDao
import com.example.onebook.data.local.dao.SubtitleMetadataDao
import com.example.onebook.data.local.dao.VideoResourceDao
import com.example.onebook.data.local.dao.VocabularyDao
import com.example.onebook.data.local.dao.WordLevelDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStreamReader
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Columns added with ALTER TABLE and no default are nullable, so existing video_resources rows
     * get NULL for both sourceUrl and headers.
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE video_resources ADD COLUMN sourceUrl TEXT")
            database.execSQL("ALTER TABLE video_resources ADD COLUMN headers TEXT")
        }
    }

    val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // SQLite rejects adding a NOT NULL column without a default, so DEFAULT '' is
            // required; existing channels get empty strings.
            database.execSQL("ALTER TABLE channels ADD COLUMN description TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE channels ADD COLUMN subscriberCount TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * The column types, nullability, foreign key and index names here must match what Room expects
     * for the entity, because Room checks the migrated schema and fails if they differ.
     */
    val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS `channel_videos` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                    `channelId` INTEGER NOT NULL, 
                    `title` TEXT NOT NULL, 
                    `duration` INTEGER NOT NULL, 
                    `thumbUrl` TEXT NOT NULL, 
                    `sourceUrl` TEXT NOT NULL, 
                    `publishedAt` INTEGER NOT NULL, 
                    `addedAt` INTEGER NOT NULL, 
                    FOREIGN KEY(`channelId`) REFERENCES `channels`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """.trimIndent())
            // Indexing channelId lets lookups by channel, and the cascade delete from channels,
            // avoid a full table scan.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_videos_channelId` ON `channel_videos` (`channelId`)")
            // Because of this unique index, inserting a second video with an existing sourceUrl
            // raises a constraint conflict.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_channel_videos_sourceUrl` ON `channel_videos` (`sourceUrl`)")
        }
    }

    val MIGRATION_13_14 = object : Migration(13, 14) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Every existing video gets videoOrder 0, so they all tie until an order is written.
            database.execSQL("ALTER TABLE channel_videos ADD COLUMN videoOrder INTEGER NOT NULL DEFAULT 0")
        }
    }

    val MIGRATION_14_15 = object : Migration(14, 15) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Every existing channel starts at orderIndex 0.
            database.execSQL("ALTER TABLE channels ADD COLUMN orderIndex INTEGER NOT NULL DEFAULT 0")
        }
    }

    val MIGRATION_15_16 = object : Migration(15, 16) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // subtitle_metadata has no foreign key to videos, so deleting a video leaves its rows
            // in place.
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS `subtitle_metadata` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                    `videoId` INTEGER NOT NULL, 
                    `startTime` INTEGER NOT NULL, 
                    `isCollected` INTEGER NOT NULL, 
                    `recordingPath` TEXT, 
                    `lastModified` INTEGER NOT NULL
                )
            """.trimIndent())
        }
    }

    val MIGRATION_16_17 = object : Migration(16, 17) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Both columns are nullable, so existing intensive readings keep NULL for videoId and
            // startTime.
            database.execSQL("ALTER TABLE intensive_readings ADD COLUMN videoId INTEGER")
            database.execSQL("ALTER TABLE intensive_readings ADD COLUMN startTime INTEGER")
        }
    }

    val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE vocabularies ADD COLUMN phonetic TEXT")
        }
    }

    val MIGRATION_18_19 = object : Migration(18, 19) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE vocabularies ADD COLUMN analysisJson TEXT")
        }
    }

    val MIGRATION_19_20 = object : Migration(19, 20) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS `phrases` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                    `phrase` TEXT NOT NULL, 
                    `phonetic` TEXT, 
                    `partOfSpeech` TEXT, 
                    `definitionCn` TEXT, 
                    `definitionEn` TEXT, 
                    `contextSentence` TEXT, 
                    `difficulty` TEXT, 
                    `category` TEXT, 
                    `sourceBookId` INTEGER, 
                    `sourceChapterPath` TEXT, 
                    `analysisJson` TEXT, 
                    `addedTime` INTEGER NOT NULL, 
                    `reviewCount` INTEGER NOT NULL, 
                    `masteryLevel` INTEGER NOT NULL
                )
            """.trimIndent())
            // LIKE '% %' matches any word containing a space. For example, "look up" moves to
            // phrases and "lookup" stays. The id is not copied, so phrases get new ids, and
            // reviewCount and masteryLevel restart at 0.
            database.execSQL("INSERT INTO phrases (phrase, phonetic, partOfSpeech, definitionCn, definitionEn, contextSentence, difficulty, category, sourceBookId, sourceChapterPath, analysisJson, addedTime, reviewCount, masteryLevel) SELECT word, phonetic, partOfSpeech, definitionCn, definitionEn, contextSentence, difficulty, category, sourceBookId, sourceChapterPath, analysisJson, addedTime, 0, 0 FROM vocabularies WHERE word LIKE '% %'")
            // This must run after the copy above; deleting first would lose the multi-word entries
            // instead of moving them.
            database.execSQL("DELETE FROM vocabularies WHERE word LIKE '% %'")
        }
    }

    val MIGRATION_20_21 = object : Migration(20, 21) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The same two nullable source columns are added to both tables, so vocabularies and
            // phrases stay parallel.
            database.execSQL("ALTER TABLE vocabularies ADD COLUMN sourceVideoId INTEGER")
            database.execSQL("ALTER TABLE vocabularies ADD COLUMN sourceStartTime INTEGER")
            database.execSQL("ALTER TABLE phrases ADD COLUMN sourceVideoId INTEGER")
            database.execSQL("ALTER TABLE phrases ADD COLUMN sourceStartTime INTEGER")
        }
    }

    val MIGRATION_21_22 = object : Migration(21, 22) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Keyed by the date text, so there is at most one row per date.
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS `daily_stats` (
                    `date` TEXT NOT NULL,
                    `totalReadTimeMs` INTEGER NOT NULL,
                    PRIMARY KEY(`date`)
                )
            """.trimIndent())
        }
    }

    @Provides
    @Singleton
    @Synchronized
    fun provideAppDatabase(
        @ApplicationContext context: Context
    ): AppDatabase {
        // One database for Hilt and AppDatabase.getDatabase
        AppDatabase.instance?.let { return it }
        // These five assets are read in this order by populateWordLevels. The list is captured by
        // the migrations and callback below.
        val cefrAssets = listOf(
            "cefr/a1_words_full.json",
            "cefr/a2_words_full.json",
            "cefr/b1_words_full.json",
            "cefr/b2_words_full.json",
            "cefr/c1_words_full.json"
        )

        // The empty body still gives Room a path from 22 to 23; without it, that upgrade would hit
        // the destructive fallback and wipe the data.
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // No schema changes
            }
        }

        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create word_levels table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `word_levels` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `word` TEXT NOT NULL,
                        `phonetic` TEXT,
                        `cefrLevel` TEXT,
                        `partOfSpeech` TEXT,
                        `definitionCn` TEXT,
                        `definitionEn` TEXT,
                        `lastUpdated` INTEGER
                    )
                """.trimIndent())
                // The new table is filled from the assets inside the migration, so it has data
                // before the first open.
                populateWordLevels(cefrAssets, context, database)
            }
        }

        // Room chains migrations by their start and end versions, not by the order they are
        // declared, so defining this one before 24_25 has no effect.
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create book_reading_days table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `book_reading_days` (
                        `bookId` INTEGER NOT NULL,
                        `date` TEXT NOT NULL,
                        `durationMs` INTEGER NOT NULL,
                        PRIMARY KEY(`bookId`, `date`),
                        FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent())
                // Rows are keyed by book and date, and deleting a book cascades to its reading
                // days.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_book_reading_days_bookId` ON `book_reading_days` (`bookId`)")
            }
        }

        // Rebuilds word_levels with the full column set. If the current table has an id column,
        // its rows are copied across; otherwise the table is recreated empty and refilled from the
        // assets.
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val tableName = "word_levels"
                val fullSchema = """
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `word` TEXT NOT NULL,
                    `phonetic` TEXT,
                    `cefrLevel` TEXT,
                    `partOfSpeech` TEXT,
                    `definitionCn` TEXT,
                    `definitionEn` TEXT,
                    `lastUpdated` INTEGER
                """.trimIndent()

                var sourceHasId = false
                try {
                    val c = database.query("PRAGMA table_info($tableName)")
                    if (c != null) {
                        while (c.moveToNext()) {
                            if (c.getString(1) == "id") { sourceHasId = true; break }
                        }
                        c.close()
                    }
                } catch (_: Exception) { }

                // This is the standard SQLite copy, drop and rename sequence. phonetic is written
                // as NULL for every copied row.
                if (sourceHasId) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `${tableName}_new` ($fullSchema)")
                    database.execSQL("""
                        INSERT INTO ${tableName}_new (id, word, phonetic, cefrLevel, partOfSpeech, definitionCn, definitionEn, lastUpdated)
                        SELECT id, word, NULL, cefrLevel, partOfSpeech, definitionCn, definitionEn, lastUpdated FROM $tableName
                    """.trimIndent())
                    database.execSQL("DROP TABLE $tableName")
                    database.execSQL("ALTER TABLE ${tableName}_new RENAME TO $tableName")
                } else {
                    // Any existing table is discarded here, so its rows are lost before
                    // populateWordLevels reloads from the assets.
                    database.execSQL("DROP TABLE IF EXISTS $tableName")
                    database.execSQL("CREATE TABLE IF NOT EXISTS `$tableName` ($fullSchema)")
                    populateWordLevels(cefrAssets, context, database)
                }
            }
        }

        // The database file name is "onebook_database"; renaming it would make Room open a new,
        // empty database.
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "onebook_database"
        )
            .addCallback(object : RoomDatabase.Callback() {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    // Runs only when the database file is first created, after Room has built the
                    // tables.
                    populateWordLevels(cefrAssets, context, db)
                }
                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    // 每次启动都同步刷新 word_levels
                    Log.d("DatabaseModule", "onOpen: word_levels repopulate start (sync)...")
                    // populateWordLevels already catches its own exceptions, so this try mainly
                    // adds the finished log. Because the reload runs inside onOpen, it delays
                    // whichever call first opens the database.
                    try {
                        populateWordLevels(cefrAssets, context, db)
                        Log.d("DatabaseModule", "onOpen: word_levels repopulate finished.")
                    } catch (e: Exception) {
                        Log.e("DatabaseModule", "Error repopulating word_levels onOpen", e)
                    }
                }
            })
            .addMigrations(
                MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, 
                MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18,
                MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22,
                MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26
            )
            .fallbackToDestructiveMigration()
            .build()
            .also { AppDatabase.instance = it }
    }

    /**
     * Deletes every row, then for each asset reads the whole file and parses it as a JSON array.
     * It inserts each object that has a non-blank word. A failing asset is logged and skipped,
     * while files already loaded stay committed. The DELETE is outside the per-file transactions,
     * so if every asset fails the table ends up empty.
     */
    private fun populateWordLevels(cefrAssets: List<String>, context: Context, database: SupportSQLiteDatabase) {
        var totalInserted = 0
        var withCn = 0
        var withEn = 0
        try {
            Log.d("DatabaseModule", "populateWordLevels: clearing table...")
            database.execSQL("DELETE FROM word_levels")

            for (assetPath in cefrAssets) {
                try {
                    // use closes the asset stream even if parsing throws.
                    context.assets.open(assetPath).use { input ->
                        val json = InputStreamReader(input).readText()
                        var arr = JSONArray(json)
                        // A single wrapper object may hold the word list as a JSON string
                        if (arr.length() == 1) {
                            val first = arr.opt(0)
                            if (first is JSONObject) {
                                // optString returns an empty string when the key is absent, so a
                                // missing word counts as empty here.
                                val s = first.optString("word")
                                if (s.isNullOrEmpty()) {
                                    val keys = first.keys()
                                    if (keys.hasNext()) {
                                        // Only the first key the iterator yields is checked; any
                                        // other keys are ignored.
                                        val inner = first.opt(keys.next())
                                        if (inner is String && inner.trimStart().startsWith("[")) {
                                            arr = JSONArray(inner)
                                        }
                                    }
                                }
                            }
                        }
                        // One transaction per file: either all of a file's rows commit, or, if an
                        // exception skips setTransactionSuccessful, that file's inserts roll back.
                        database.beginTransaction()
                        try {
                            for (i in 0 until arr.length()) {
                                // Non-object elements, such as bare strings or numbers, are
                                // skipped.
                                val obj = arr.opt(i) as? JSONObject ?: continue
                                // Whitespace is trimmed, so " apple " is stored as "apple", and
                                // words that are blank after trimming are skipped.
                                val word = obj.optString("word")?.trim().orEmpty()
                                if (word.isEmpty()) continue

                                // Passing null as the fallback stores NULL instead of an empty
                                // string when a key is missing.
                                val cefrLevel = obj.optString("cefrLevel", null)
                                val partOfSpeech = obj.optString("partOfSpeech", null)
                                val definitionCn = obj.optString("definitionCn", null)
                                val definitionEn = obj.optString("definitionEn", null)
                                // The time is taken per row, so rows in one file can have slightly
                                // different lastUpdated values.
                                val now = System.currentTimeMillis()
                                // id and phonetic are not supplied, so SQLite assigns the id and
                                // phonetic stays NULL.
                                database.execSQL(
                                    """
                                    INSERT OR REPLACE INTO word_levels
                                    (word, cefrLevel, partOfSpeech, definitionCn, definitionEn, lastUpdated)
                                    VALUES (?,?,?,?,?,?)
                                    """.trimIndent(),
                                    arrayOf<Any?>(word, cefrLevel, partOfSpeech, definitionCn, definitionEn, now)
                                )
                                // The counters are only used in the final log line. They are not
                                // reset when a file's transaction rolls back.
                                totalInserted++
                                if (!definitionCn.isNullOrEmpty()) withCn++
                                if (!definitionEn.isNullOrEmpty()) withEn++
                            }
                            database.setTransactionSuccessful()
                        } finally {
                            database.endTransaction()
                        }
                        // size counts every array element, including the ones skipped above.
                        Log.d("DatabaseModule", "Loaded CEFR JSON asset $assetPath (size=${arr.length()})")
                    }
                } catch (e: Exception) {
                    // Missing or malformed assets land here, and the loop moves on to the next
                    // file.
                    Log.w("DatabaseModule", "Skip CEFR JSON asset $assetPath: ${e.message}")
                }
            }
            Log.d("DatabaseModule", "populateWordLevels: done. totalInserted=$totalInserted, withCn=$withCn, withEn=$withEn")
        } catch (e: Exception) {
            // Reached mainly when the initial DELETE fails, for example when word_levels does not
            // exist.
            Log.e("DatabaseModule", "Error populating word_levels from JSON", e)
        }
    }

    /**
     * These providers are unscoped, so each injection calls the DAO accessor again on the
     * singleton database.
     */
    @Provides
    fun provideBookDao(database: AppDatabase): BookDao = database.bookDao()

    @Provides
    fun provideChapterDao(database: AppDatabase): ChapterDao = database.chapterDao()

    @Provides
    fun provideVocabularyDao(database: AppDatabase): VocabularyDao = database.vocabularyDao()

    @Provides
    fun providePhraseDao(database: AppDatabase): PhraseDao = database.phraseDao()

    @Provides
    fun provideVideoResourceDao(database: AppDatabase): VideoResourceDao = database.videoResourceDao()

    @Provides
    fun provideChannelDao(database: AppDatabase): ChannelDao = database.channelDao()

    @Provides
    fun provideShadowingRecordDao(database: AppDatabase): ShadowingRecordDao = database.shadowingRecordDao()

    @Provides
    fun provideIntensiveReadingDao(database: AppDatabase): IntensiveReadingDao = database.intensiveReadingDao()

    @Provides
    fun provideReadingProgressDao(database: AppDatabase): ReadingProgressDao = database.readingProgressDao()

    @Provides
    fun provideWordLevelDao(database: AppDatabase): WordLevelDao = database.wordLevelDao()

    @Provides
    fun provideChannelVideoDao(database: AppDatabase): ChannelVideoDao = database.channelVideoDao()

    @Provides
    fun provideSubtitleMetadataDao(database: AppDatabase): SubtitleMetadataDao = database.subtitleMetadataDao()

    @Provides
    fun provideDailyStatsDao(database: AppDatabase): DailyStatsDao = database.dailyStatsDao()

    @Provides
    fun provideBookReadingDayDao(database: AppDatabase): BookReadingDayDao = database.bookReadingDayDao()
}
