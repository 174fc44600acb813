/*
 * Hilt module that builds the StatisticsRepository for the singleton component from the two DAOs
 * that Hilt injects.
 */
package com.example.onebook.di

import com.example.onebook.data.local.dao.BookReadingDayDao
import com.example.onebook.data.local.dao.DailyStatsDao
import com.example.onebook.data.repository.StatisticsRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

//RepositoryModule,用DAO依赖提供阅读统计仓库（StatisticsRepository）
@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    @Provides
    @Singleton
    fun provideStatisticsRepository(
        dailyStatsDao: DailyStatsDao,
        bookReadingDayDao: BookReadingDayDao
    ): StatisticsRepository =
        StatisticsRepository(dailyStatsDao, bookReadingDayDao)
}
