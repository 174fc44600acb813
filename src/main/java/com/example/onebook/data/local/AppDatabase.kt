/*
 * Declares the Room database over fourteen entity tables, with one DAO accessor per table that
 * Room's generated subclass implements. The companion keeps a single volatile instance:
 * getDatabase returns it when set and otherwise delegates to DatabaseModule.provideAppDatabase
 * with the application context, so code outside Hilt can reach the database through the same
 * provider the Hilt graph uses.
 */
package com.example.onebook.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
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
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.BookReadingDay
import com.example.onebook.data.local.entities.Channel
import com.example.onebook.data.local.entities.ChannelVideo
import com.example.onebook.data.local.entities.Chapter
import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.ShadowingRecord
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.di.DatabaseModule

/**
 * Room checks the schema against this version on open, so changing any listed entity's columns
 * without raising it makes opening fail; exportSchema false means no schema file is written per
 * version.
 */
@Database(
    entities = [
        Book::class, Chapter::class, Vocabulary::class, Phrase::class, IntensiveReading::class,
        ReadingProgress::class, VideoResource::class, Channel::class, ChannelVideo::class,
        ShadowingRecord::class, SubtitleMetadata::class, DailyStats::class, WordLevel::class,
        BookReadingDay::class
    ],
    version = 26,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each accessor returns a DAO whose queries run against the tables listed in the annotation
     * above.
     */
    abstract fun bookDao(): BookDao
    abstract fun chapterDao(): ChapterDao
    abstract fun vocabularyDao(): VocabularyDao
    abstract fun phraseDao(): PhraseDao
    abstract fun intensiveReadingDao(): IntensiveReadingDao
    abstract fun readingProgressDao(): ReadingProgressDao
    abstract fun videoResourceDao(): VideoResourceDao
    abstract fun channelDao(): ChannelDao
    abstract fun channelVideoDao(): ChannelVideoDao
    abstract fun shadowingRecordDao(): ShadowingRecordDao
    abstract fun subtitleMetadataDao(): SubtitleMetadataDao
    abstract fun dailyStatsDao(): DailyStatsDao
    abstract fun wordLevelDao(): WordLevelDao
    abstract fun bookReadingDayDao(): BookReadingDayDao

    companion object {
        /** The one database, shared with Hilt's DatabaseModule.provideAppDatabase. */
        @Volatile
        var instance: AppDatabase? = null

        /**
         * The field is read once; when it is null the call falls through to the module, given the
         * application context whichever context the caller passed.
         */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: DatabaseModule.provideAppDatabase(context.applicationContext)
    }
}
