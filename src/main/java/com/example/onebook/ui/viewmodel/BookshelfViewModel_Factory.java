/*
 * Builds BookshelfViewModel instances from seven dependency providers, implementing Dagger's
 * Factory so the object graph can ask for a view model on demand. The constructor only stores the
 * providers, so nothing is resolved until get() runs. get() then asks each provider once, in
 * constructor-parameter order, and passes the results to newInstance. The static create method
 * wraps the constructor. newInstance lets a caller that already holds the seven objects build the
 * view model directly, without providers.
 */
package com.example.onebook.ui.viewmodel;

import android.content.Context;

import com.example.onebook.data.local.dao.BookDao;
import com.example.onebook.data.local.dao.BookReadingDayDao;
import com.example.onebook.data.local.dao.ChapterDao;
import com.example.onebook.data.local.dao.IntensiveReadingDao;
import com.example.onebook.data.local.dao.WordLevelDao;
import com.example.onebook.utils.EpubParser;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BookshelfViewModel_Factory implements Factory<BookshelfViewModel> {
  /**
   * Providers are held rather than values, so each get() call receives whatever the provider
   * returns at that moment.
   */
  private final Provider<BookDao> bookDaoProvider;

  private final Provider<ChapterDao> chapterDaoProvider;

  private final Provider<IntensiveReadingDao> intensiveReadingDaoProvider;

  private final Provider<WordLevelDao> wordLevelDaoProvider;

  private final Provider<BookReadingDayDao> bookReadingDayDaoProvider;

  private final Provider<EpubParser> epubParserProvider;

  private final Provider<Context> contextProvider;

  public BookshelfViewModel_Factory(Provider<BookDao> bookDaoProvider,
      Provider<ChapterDao> chapterDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<WordLevelDao> wordLevelDaoProvider,
      Provider<BookReadingDayDao> bookReadingDayDaoProvider,
      Provider<EpubParser> epubParserProvider, Provider<Context> contextProvider) {
    this.bookDaoProvider = bookDaoProvider;
    this.chapterDaoProvider = chapterDaoProvider;
    this.intensiveReadingDaoProvider = intensiveReadingDaoProvider;
    this.wordLevelDaoProvider = wordLevelDaoProvider;
    this.bookReadingDayDaoProvider = bookReadingDayDaoProvider;
    this.epubParserProvider = epubParserProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public BookshelfViewModel get() {
    // Every call queries all seven providers and builds a new BookshelfViewModel; whether the
    // DAOs, parser and Context are shared between calls depends on how each provider is scoped.
    return newInstance(bookDaoProvider.get(), chapterDaoProvider.get(), intensiveReadingDaoProvider.get(), wordLevelDaoProvider.get(), bookReadingDayDaoProvider.get(), epubParserProvider.get(), contextProvider.get());
  }

  public static BookshelfViewModel_Factory create(Provider<BookDao> bookDaoProvider,
      Provider<ChapterDao> chapterDaoProvider,
      Provider<IntensiveReadingDao> intensiveReadingDaoProvider,
      Provider<WordLevelDao> wordLevelDaoProvider,
      Provider<BookReadingDayDao> bookReadingDayDaoProvider,
      Provider<EpubParser> epubParserProvider, Provider<Context> contextProvider) {
    return new BookshelfViewModel_Factory(bookDaoProvider, chapterDaoProvider, intensiveReadingDaoProvider, wordLevelDaoProvider, bookReadingDayDaoProvider, epubParserProvider, contextProvider);
  }

  public static BookshelfViewModel newInstance(BookDao bookDao, ChapterDao chapterDao,
      IntensiveReadingDao intensiveReadingDao, WordLevelDao wordLevelDao,
      BookReadingDayDao bookReadingDayDao, EpubParser epubParser, Context context) {
    // The argument order here must match the BookshelfViewModel constructor, with the Context
    // passed last.
    return new BookshelfViewModel(bookDao, chapterDao, intensiveReadingDao, wordLevelDao, bookReadingDayDao, epubParser, context);
  }
}
