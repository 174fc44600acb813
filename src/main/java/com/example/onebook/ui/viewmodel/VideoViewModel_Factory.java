/*
 * Builds VideoViewModel instances for Dagger from eight Providers: the video DAO, video parser,
 * audio extractor, Whisper model manager, SiliconFlow service, subtitle metadata DAO, settings
 * repository and context. Creating the factory, through the constructor or create(), only keeps
 * the providers. Each get() call pulls one value from each provider and passes them to the static
 * newInstance(), which calls the view model constructor. newInstance() can also be used directly
 * with values already in hand.
 */
package com.example.onebook.ui.viewmodel;

import android.content.Context;

import com.example.onebook.data.local.dao.SubtitleMetadataDao;
import com.example.onebook.data.local.dao.VideoResourceDao;
import com.example.onebook.data.remote.SiliconFlowService;
import com.example.onebook.data.repository.SettingsRepository;
import com.example.onebook.utils.AudioExtractor;
import com.example.onebook.utils.VideoParser;
import com.example.onebook.utils.WhisperModelManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoViewModel_Factory implements Factory<VideoViewModel> {
  private final Provider<VideoResourceDao> videoDaoProvider;

  private final Provider<VideoParser> videoParserProvider;

  private final Provider<AudioExtractor> audioExtractorProvider;

  private final Provider<WhisperModelManager> whisperModelManagerProvider;

  private final Provider<SiliconFlowService> siliconFlowServiceProvider;

  private final Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  /**
   * Here the context comes last, while the player view model factory takes it first; each call
   * site must follow this class's own parameter order.
   */
  private final Provider<Context> contextProvider;

  public VideoViewModel_Factory(Provider<VideoResourceDao> videoDaoProvider,
      Provider<VideoParser> videoParserProvider, Provider<AudioExtractor> audioExtractorProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider,
      Provider<SiliconFlowService> siliconFlowServiceProvider,
      Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<Context> contextProvider) {
    this.videoDaoProvider = videoDaoProvider;
    this.videoParserProvider = videoParserProvider;
    this.audioExtractorProvider = audioExtractorProvider;
    this.whisperModelManagerProvider = whisperModelManagerProvider;
    this.siliconFlowServiceProvider = siliconFlowServiceProvider;
    this.subtitleMetadataDaoProvider = subtitleMetadataDaoProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public VideoViewModel get() {
    // Each call resolves all eight providers from left to right and builds a new VideoViewModel.
    // The arguments line up by position with newInstance(), and all eight types differ, so
    // swapping any two of them is a compile error.
    return newInstance(videoDaoProvider.get(), videoParserProvider.get(), audioExtractorProvider.get(), whisperModelManagerProvider.get(), siliconFlowServiceProvider.get(), subtitleMetadataDaoProvider.get(), settingsRepositoryProvider.get(), contextProvider.get());
  }

  public static VideoViewModel_Factory create(Provider<VideoResourceDao> videoDaoProvider,
      Provider<VideoParser> videoParserProvider, Provider<AudioExtractor> audioExtractorProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider,
      Provider<SiliconFlowService> siliconFlowServiceProvider,
      Provider<SubtitleMetadataDao> subtitleMetadataDaoProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<Context> contextProvider) {
    return new VideoViewModel_Factory(videoDaoProvider, videoParserProvider, audioExtractorProvider, whisperModelManagerProvider, siliconFlowServiceProvider, subtitleMetadataDaoProvider, settingsRepositoryProvider, contextProvider);
  }

  /**
   * Static, so the view model can be built without providers; get() is one caller, after it has
   * resolved each dependency.
   */
  public static VideoViewModel newInstance(VideoResourceDao videoDao, VideoParser videoParser,
      AudioExtractor audioExtractor, WhisperModelManager whisperModelManager,
      SiliconFlowService siliconFlowService, SubtitleMetadataDao subtitleMetadataDao,
      SettingsRepository settingsRepository, Context context) {
    // The arguments go by position to the VideoViewModel constructor, so this order must match the
    // constructor's parameters.
    return new VideoViewModel(videoDao, videoParser, audioExtractor, whisperModelManager, siliconFlowService, subtitleMetadataDao, settingsRepository, context);
  }
}
