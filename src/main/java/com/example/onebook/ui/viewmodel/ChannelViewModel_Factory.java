/*
 * Builds ChannelViewModel instances from four providers: one each for the channel, video-resource
 * and channel-video DAOs, and one for the video parser. The constructor only stores the providers.
 * get() resolves each once, in declaration order, and hands the results to newInstance, which
 * calls the ChannelViewModel constructor. create is a static wrapper around the constructor.
 */
package com.example.onebook.ui.viewmodel;

import com.example.onebook.data.local.dao.ChannelDao;
import com.example.onebook.data.local.dao.ChannelVideoDao;
import com.example.onebook.data.local.dao.VideoResourceDao;
import com.example.onebook.utils.VideoParser;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChannelViewModel_Factory implements Factory<ChannelViewModel> {
  private final Provider<ChannelDao> channelDaoProvider;

  /**
   * The VideoResourceDao provider is stored under the name videoDaoProvider and feeds the videoDao
   * parameter of the view model.
   */
  private final Provider<VideoResourceDao> videoDaoProvider;

  private final Provider<ChannelVideoDao> channelVideoDaoProvider;

  private final Provider<VideoParser> videoParserProvider;

  public ChannelViewModel_Factory(Provider<ChannelDao> channelDaoProvider,
      Provider<VideoResourceDao> videoDaoProvider,
      Provider<ChannelVideoDao> channelVideoDaoProvider,
      Provider<VideoParser> videoParserProvider) {
    this.channelDaoProvider = channelDaoProvider;
    this.videoDaoProvider = videoDaoProvider;
    this.channelVideoDaoProvider = channelVideoDaoProvider;
    this.videoParserProvider = videoParserProvider;
  }

  @Override
  public ChannelViewModel get() {
    // A fresh ChannelViewModel is built on every call.
    return newInstance(channelDaoProvider.get(), videoDaoProvider.get(), channelVideoDaoProvider.get(), videoParserProvider.get());
  }

  public static ChannelViewModel_Factory create(Provider<ChannelDao> channelDaoProvider,
      Provider<VideoResourceDao> videoDaoProvider,
      Provider<ChannelVideoDao> channelVideoDaoProvider,
      Provider<VideoParser> videoParserProvider) {
    return new ChannelViewModel_Factory(channelDaoProvider, videoDaoProvider, channelVideoDaoProvider, videoParserProvider);
  }

  public static ChannelViewModel newInstance(ChannelDao channelDao, VideoResourceDao videoDao,
      ChannelVideoDao channelVideoDao, VideoParser videoParser) {
    // Argument order must follow the ChannelViewModel constructor.
    return new ChannelViewModel(channelDao, videoDao, channelVideoDao, videoParser);
  }
}
