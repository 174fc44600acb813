/*
 * Builds VideoPlayerViewModel instances for Dagger from ten Providers, one for each constructor
 * argument: the context, the NLP manager, the SiliconFlow service, five DAOs and two repositories.
 * Creating the factory, through the constructor or create(), only stores the providers, and
 * nothing is resolved at that point. Each get() call pulls one value from every provider and hands
 * them to the static newInstance(), which calls the view model constructor. Code that already
 * holds the dependencies can call newInstance() directly.
 */
package com.example.onebook.ui.viewmodel;

import android.content.Context;

import com.example.onebook.data.local.dao.IntensiveReadingDao;
import com.example.onebook.data.local.dao.PhraseDao;
import com.example.onebook.data.local.dao.ShadowingRecordDao;
import com.example.onebook.data.local.dao.SubtitleMetadataDao;
import com.example.onebook.data.local.dao.VocabularyDao;
import com.example.onebook.data.remote.SiliconFlowService;
import com.example.onebook.data.repository.SettingsRepository;
import com.example.onebook.data.repository.StatisticsRepository;
import com.example.onebook.utils.NLPManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoPlayerViewModel_Factory implements Factory<VideoPlayerViewModel> {
  /**
   * Each field holds a provider rather than a value, so a dependency is fetched only when get()
   * builds a view model, not when the factory is made.
   */
  private final Provider<Context> contextProvider;

  private final Provider<NLPManager> nlpManagerProvider;

  private final Provider<SiliconFlowService> siliconFlowServiceProvider;

  private final Provider<VocabularyDao> vocabularyDaoProvider;

  private final Provider<PhraseDao> phraseDaoProvider;

  private final Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider;

  private final Provider<ShadowingRecordDao> shadowingRecordDaoProvider;

  private final Provider<IntensiveReadingDao> intensiveReadingDaoProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<StatisticsRepository> statisticsRepositoryProvider;

  public VideoPlayerViewModel_Factory(Provider<Context> contextProvider,
      Provider<NLPManager> nlpManagerProvider, Provider<SiliconFlowService> siliconFlowServiceProvider,
      Provider<VocabularyDao> vocabularyDaoProvider, Provider<PhraseDao> phraseDaoProvider,
      Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider,
      Provider<ShadowingRecordDao> shadowingRecordDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<StatisticsRepository> statisticsRepositoryProvider) {
    // The providers are only stored here, with no get() call, so building the factory does no
    // dependency lookups.
    this.contextProvider = contextProvider;
    this.nlpManagerProvider = nlpManagerProvider;
    this.siliconFlowServiceProvider = siliconFlowServiceProvider;
    this.vocabularyDaoProvider = vocabularyDaoProvider;
    this.phraseDaoProvider = phraseDaoProvider;
    this.subtitleMetadataDaoProvider = subtitleMetadataDaoProvider;
    this.shadowingRecordDaoProvider = shadowingRecordDaoProvider;
    this.intensiveReadingDaoProvider = intensiveReadingDaoProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.statisticsRepositoryProvider = statisticsRepositoryProvider;
  }

  @Override
  public VideoPlayerViewModel get() {
    // Every call queries all ten providers from left to right and creates a new view model with
    // new. Whether the dependencies themselves are fresh or shared depends on how each provider is
    // bound. The arguments line up by position with newInstance(), and all ten parameter types
    // differ, so swapping any two of them fails to compile.
    return newInstance(contextProvider.get(), nlpManagerProvider.get(), siliconFlowServiceProvider.get(), vocabularyDaoProvider.get(), phraseDaoProvider.get(), subtitleMetadataDaoProvider.get(), shadowingRecordDaoProvider.get(), intensiveReadingDaoProvider.get(), settingsRepositoryProvider.get(), statisticsRepositoryProvider.get());
  }

  /**
   * Static entry point that matches the constructor; each call returns a new factory holding the
   * given providers.
   */
  public static VideoPlayerViewModel_Factory create(Provider<Context> contextProvider,
      Provider<NLPManager> nlpManagerProvider, Provider<SiliconFlowService> siliconFlowServiceProvider,
      Provider<VocabularyDao> vocabularyDaoProvider, Provider<PhraseDao> phraseDaoProvider,
      Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider,
      Provider<ShadowingRecordDao> shadowingRecordDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<StatisticsRepository> statisticsRepositoryProvider) {
    return new VideoPlayerViewModel_Factory(contextProvider, nlpManagerProvider, siliconFlowServiceProvider, vocabularyDaoProvider, phraseDaoProvider, subtitleMetadataDaoProvider, shadowingRecordDaoProvider, intensiveReadingDaoProvider, settingsRepositoryProvider, statisticsRepositoryProvider);
  }

  /**
   * Static, so it can build the view model from values already in hand, with no Provider involved;
   * get() calls it after resolving the providers.
   */
  public static VideoPlayerViewModel newInstance(Context context, NLPManager nlpManager,
      SiliconFlowService siliconFlowService, VocabularyDao vocabularyDao, PhraseDao phraseDao,
      SubtitleMetadataDao subtitleMetadataDao, ShadowingRecordDao shadowingRecordDao,
      IntensiveReadingDao intensiveReadingDao, SettingsRepository settingsRepository,
      StatisticsRepository statisticsRepository) {
    // The arguments go by position to the VideoPlayerViewModel constructor, so this list must keep
    // the same order as the constructor's parameters.
    return new VideoPlayerViewModel(context, nlpManager, siliconFlowService, vocabularyDao, phraseDao, subtitleMetadataDao, shadowingRecordDao, intensiveReadingDao, settingsRepository, statisticsRepository);
  }
}
