/*
 * Builds ProfileViewModel instances from five providers: the statistics and settings repositories,
 * and the intensive-reading, daily-stats and book DAOs. Construction only stores the providers.
 * get() resolves each one once, in the same order as the constructor parameters, and passes the
 * results to newInstance. create wraps the constructor, and newInstance builds the view model
 * directly from dependencies that are already resolved.
 */
package com.example.onebook.ui.viewmodel;

import com.example.onebook.data.local.dao.BookDao;
import com.example.onebook.data.local.dao.DailyStatsDao;
import com.example.onebook.data.local.dao.IntensiveReadingDao;
import com.example.onebook.data.repository.SettingsRepository;
import com.example.onebook.data.repository.StatisticsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Repositories and DAOs are kept as providers so that lookup is deferred until get() runs.
   */
  private final Provider<StatisticsRepository> statisticsRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<IntensiveReadingDao> intensiveReadingDaoProvider;

  private final Provider<DailyStatsDao> dailyStatsDaoProvider;

  private final Provider<BookDao> bookDaoProvider;

  public ProfileViewModel_Factory(Provider<StatisticsRepository> statisticsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<DailyStatsDao> dailyStatsDaoProvider, Provider<BookDao> bookDaoProvider) {
    this.statisticsRepositoryProvider = statisticsRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.intensiveReadingDaoProvider = intensiveReadingDaoProvider;
    this.dailyStatsDaoProvider = dailyStatsDaoProvider;
    this.bookDaoProvider = bookDaoProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Because every call re-queries all five providers, two get() calls yield two separate
    // ProfileViewModel objects.
    return newInstance(statisticsRepositoryProvider.get(), settingsRepositoryProvider.get(), intensiveReadingDaoProvider.get(), dailyStatsDaoProvider.get(), bookDaoProvider.get());
  }

  public static ProfileViewModel_Factory create(
      Provider<StatisticsRepository> statisticsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<DailyStatsDao> dailyStatsDaoProvider, Provider<BookDao> bookDaoProvider) {
    return new ProfileViewModel_Factory(statisticsRepositoryProvider, settingsRepositoryProvider, intensiveReadingDaoProvider, dailyStatsDaoProvider, bookDaoProvider);
  }

  public static ProfileViewModel newInstance(StatisticsRepository statisticsRepository,
      SettingsRepository settingsRepository, IntensiveReadingDao intensiveReadingDao,
      DailyStatsDao dailyStatsDao, BookDao bookDao) {
    // The order matters and matches the ProfileViewModel constructor: statistics repository,
    // settings repository, intensive-reading DAO, daily-stats DAO, then book DAO.
    return new ProfileViewModel(statisticsRepository, settingsRepository, intensiveReadingDao, dailyStatsDao, bookDao);
  }
}
