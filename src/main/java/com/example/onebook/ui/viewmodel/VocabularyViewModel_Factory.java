/*
 * Builds VocabularyViewModel instances for Dagger from five Providers: the vocabulary, phrase,
 * intensive reading and subtitle metadata DAOs plus a context. The constructor and create() only
 * keep the providers. Each get() call asks every provider for one value and passes the results to
 * the static newInstance(), which calls the view model constructor.
 */
package com.example.onebook.ui.viewmodel;

import android.content.Context;

import com.example.onebook.data.local.dao.IntensiveReadingDao;
import com.example.onebook.data.local.dao.PhraseDao;
import com.example.onebook.data.local.dao.SubtitleMetadataDao;
import com.example.onebook.data.local.dao.VocabularyDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VocabularyViewModel_Factory implements Factory<VocabularyViewModel> {
  private final Provider<VocabularyDao> vocabularyDaoProvider;

  private final Provider<PhraseDao> phraseDaoProvider;

  private final Provider<IntensiveReadingDao> intensiveReadingDaoProvider;

  private final Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider;

  private final Provider<Context> contextProvider;

  public VocabularyViewModel_Factory(Provider<VocabularyDao> vocabularyDaoProvider,
      Provider<PhraseDao> phraseDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider,
      Provider<Context> contextProvider) {
    this.vocabularyDaoProvider = vocabularyDaoProvider;
    this.phraseDaoProvider = phraseDaoProvider;
    this.intensiveReadingDaoProvider = intensiveReadingDaoProvider;
    this.subtitleMetadataDaoProvider = subtitleMetadataDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public VocabularyViewModel get() {
    // Creates a new view model on every call. The five providers are queried from left to right in
    // the order newInstance() expects, and because their types all differ, any swap is a compile
    // error.
    return newInstance(vocabularyDaoProvider.get(), phraseDaoProvider.get(), intensiveReadingDaoProvider.get(), subtitleMetadataDaoProvider.get(), contextProvider.get());
  }

  public static VocabularyViewModel_Factory create(
      Provider<VocabularyDao> vocabularyDaoProvider, Provider<PhraseDao> phraseDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider,
      Provider<Context> contextProvider) {
    return new VocabularyViewModel_Factory(vocabularyDaoProvider, phraseDaoProvider, intensiveReadingDaoProvider, subtitleMetadataDaoProvider, contextProvider);
  }

  /**
   * Builds the view model from ready values with no providers. The arguments go by position to the
   * constructor, so their order must stay the same as the constructor's parameters.
   */
  public static VocabularyViewModel newInstance(VocabularyDao vocabularyDao, PhraseDao phraseDao,
      IntensiveReadingDao intensiveReadingDao, SubtitleMetadataDao subtitleMetadataDao,
      Context context) {
    return new VocabularyViewModel(vocabularyDao, phraseDao, intensiveReadingDao, subtitleMetadataDao, context);
  }
}
