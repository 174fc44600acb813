/*
 * Builds StatisticsViewModel instances from a StatisticsRepository provider and a DailyStatsDao
 * provider. The constructor stores both, get() resolves each once and passes them to newInstance,
 * and create is a static wrapper around the constructor.
 */
package com.example.onebook.ui.viewmodel;

import com.example.onebook.data.local.dao.DailyStatsDao;
import com.example.onebook.data.repository.StatisticsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatisticsViewModel_Factory implements Factory<StatisticsViewModel> {
  private final Provider<StatisticsRepository> statisticsRepositoryProvider;

  private final Provider<DailyStatsDao> dailyStatsDaoProvider;

  public StatisticsViewModel_Factory(
      Provider<StatisticsRepository> statisticsRepositoryProvider,
      Provider<DailyStatsDao> dailyStatsDaoProvider) {
    this.statisticsRepositoryProvider = statisticsRepositoryProvider;
    this.dailyStatsDaoProvider = dailyStatsDaoProvider;
  }

  @Override
  public StatisticsViewModel get() {
    // The repository is resolved before the DAO, and each call returns a new StatisticsViewModel.
    return newInstance(statisticsRepositoryProvider.get(), dailyStatsDaoProvider.get());
  }

  public static StatisticsViewModel_Factory create(
      Provider<StatisticsRepository> statisticsRepositoryProvider,
      Provider<DailyStatsDao> dailyStatsDaoProvider) {
    return new StatisticsViewModel_Factory(statisticsRepositoryProvider, dailyStatsDaoProvider);
  }

  public static StatisticsViewModel newInstance(StatisticsRepository statisticsRepository,
      DailyStatsDao dailyStatsDao) {
    // Argument order follows the StatisticsViewModel constructor: repository first, then DAO.
    return new StatisticsViewModel(statisticsRepository, dailyStatsDao);
  }
}
