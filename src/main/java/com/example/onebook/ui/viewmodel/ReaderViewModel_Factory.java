/*
 * Builds ReaderViewModel instances from fourteen providers. They are an NLP manager; seven DAOs
 * for books, chapters, vocabulary, intensive reading, reading progress, word levels and phrases;
 * the settings and statistics repositories; a SMIL parser; a book server; the SiliconFlowService
 * client; and an Android Context. The constructor only records the providers, so no dependency is
 * created while the factory itself is built. get() resolves every provider once, in constructor
 * order, and passes the fourteen results to newInstance, which calls the ReaderViewModel
 * constructor. create is a static alias for the constructor.
 */
package com.example.onebook.ui.viewmodel;

import android.content.Context;

import com.example.onebook.data.local.dao.BookDao;
import com.example.onebook.data.local.dao.ChapterDao;
import com.example.onebook.data.local.dao.IntensiveReadingDao;
import com.example.onebook.data.local.dao.PhraseDao;
import com.example.onebook.data.local.dao.ReadingProgressDao;
import com.example.onebook.data.local.dao.VocabularyDao;
import com.example.onebook.data.local.dao.WordLevelDao;
import com.example.onebook.data.remote.SiliconFlowService;
import com.example.onebook.data.repository.SettingsRepository;
import com.example.onebook.data.repository.StatisticsRepository;
import com.example.onebook.utils.BookServer;
import com.example.onebook.utils.NLPManager;
import com.example.onebook.utils.SmilParser;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReaderViewModel_Factory implements Factory<ReaderViewModel> {
  /**
   * Each field mirrors one constructor parameter of ReaderViewModel. Adding a dependency means
   * adding a field here, a parameter to both the constructor and create, and an argument in get()
   * and in newInstance, all in the same position.
   */
  private final Provider<NLPManager> nlpManagerProvider;

  private final Provider<BookDao> bookDaoProvider;

  private final Provider<ChapterDao> chapterDaoProvider;

  private final Provider<VocabularyDao> vocabularyDaoProvider;

  private final Provider<IntensiveReadingDao> intensiveReadingDaoProvider;

  private final Provider<ReadingProgressDao> readingProgressDaoProvider;

  private final Provider<WordLevelDao> wordLevelDaoProvider;

  private final Provider<PhraseDao> phraseDaoProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<StatisticsRepository> statisticsRepositoryProvider;

  private final Provider<SmilParser> smilParserProvider;

  private final Provider<BookServer> bookServerProvider;

  /**
   * The SiliconFlowService client is handed over like any other dependency; the factory makes no
   * network call itself.
   */
  private final Provider<SiliconFlowService> siliconFlowServiceProvider;

  /**
   * The Context provider comes last, matching the final parameter of ReaderViewModel.
   */
  private final Provider<Context> contextProvider;

  /**
   * Nothing is checked here, so a null provider is only noticed when get() calls it.
   */
  public ReaderViewModel_Factory(Provider<NLPManager> nlpManagerProvider,
      Provider<BookDao> bookDaoProvider, Provider<ChapterDao> chapterDaoProvider,
      Provider<VocabularyDao> vocabularyDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<ReadingProgressDao> readingProgressDaoProvider,
      Provider<WordLevelDao> wordLevelDaoProvider, Provider<PhraseDao> phraseDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<StatisticsRepository> statisticsRepositoryProvider,
      Provider<SmilParser> smilParserProvider, Provider<BookServer> bookServerProvider,
      Provider<SiliconFlowService> siliconFlowServiceProvider, Provider<Context> contextProvider) {
    this.nlpManagerProvider = nlpManagerProvider;
    this.bookDaoProvider = bookDaoProvider;
    this.chapterDaoProvider = chapterDaoProvider;
    this.vocabularyDaoProvider = vocabularyDaoProvider;
    this.intensiveReadingDaoProvider = intensiveReadingDaoProvider;
    this.readingProgressDaoProvider = readingProgressDaoProvider;
    this.wordLevelDaoProvider = wordLevelDaoProvider;
    this.phraseDaoProvider = phraseDaoProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.statisticsRepositoryProvider = statisticsRepositoryProvider;
    this.smilParserProvider = smilParserProvider;
    this.bookServerProvider = bookServerProvider;
    this.siliconFlowServiceProvider = siliconFlowServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ReaderViewModel get() {
    // Java evaluates these arguments left to right, so the NLP manager is obtained first and the
    // Context last. Every call builds a new ReaderViewModel; whether the dependencies are shared
    // between calls depends on each provider.
    return newInstance(nlpManagerProvider.get(), bookDaoProvider.get(), chapterDaoProvider.get(), vocabularyDaoProvider.get(), intensiveReadingDaoProvider.get(), readingProgressDaoProvider.get(), wordLevelDaoProvider.get(), phraseDaoProvider.get(), settingsRepositoryProvider.get(), statisticsRepositoryProvider.get(), smilParserProvider.get(), bookServerProvider.get(), siliconFlowServiceProvider.get(), contextProvider.get());
  }

  /**
   * A static entry point equal to calling the constructor with the same fourteen providers.
   */
  public static ReaderViewModel_Factory create(Provider<NLPManager> nlpManagerProvider,
      Provider<BookDao> bookDaoProvider, Provider<ChapterDao> chapterDaoProvider,
      Provider<VocabularyDao> vocabularyDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<ReadingProgressDao> readingProgressDaoProvider,
      Provider<WordLevelDao> wordLevelDaoProvider, Provider<PhraseDao> phraseDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<StatisticsRepository> statisticsRepositoryProvider,
      Provider<SmilParser> smilParserProvider, Provider<BookServer> bookServerProvider,
      Provider<SiliconFlowService> siliconFlowServiceProvider, Provider<Context> contextProvider) {
    return new ReaderViewModel_Factory(nlpManagerProvider, bookDaoProvider, chapterDaoProvider, vocabularyDaoProvider, intensiveReadingDaoProvider, readingProgressDaoProvider, wordLevelDaoProvider, phraseDaoProvider, settingsRepositoryProvider, statisticsRepositoryProvider, smilParserProvider, bookServerProvider, siliconFlowServiceProvider, contextProvider);
  }

  /**
   * Builds the view model straight from resolved objects, without going through any provider.
   */
  public static ReaderViewModel newInstance(NLPManager nlpManager, BookDao bookDao,
      ChapterDao chapterDao, VocabularyDao vocabularyDao,
      IntensiveReadingDao intensiveReadingDao, ReadingProgressDao readingProgressDao,
      WordLevelDao wordLevelDao, PhraseDao phraseDao, SettingsRepository settingsRepository,
      StatisticsRepository statisticsRepository, SmilParser smilParser, BookServer bookServer,
      SiliconFlowService siliconFlowService, Context context) {
    // The fourteen arguments are passed through unchanged, in the order the ReaderViewModel
    // constructor declares them.
    return new ReaderViewModel(nlpManager, bookDao, chapterDao, vocabularyDao, intensiveReadingDao, readingProgressDao, wordLevelDao, phraseDao, settingsRepository, statisticsRepository, smilParser, bookServer, siliconFlowService, context);
  }
}
