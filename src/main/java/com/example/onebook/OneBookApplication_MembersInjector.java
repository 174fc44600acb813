/*
 * Fills OneBookApplication's videoParser field: create wraps a provider, and injectMembers takes
 * one value from it and passes it to the static injectVideoParser.
 */
package com.example.onebook;

import com.example.onebook.utils.VideoParser;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class OneBookApplication_MembersInjector implements MembersInjector<OneBookApplication> {
  private final Provider<VideoParser> videoParserProvider;

  public OneBookApplication_MembersInjector(Provider<VideoParser> videoParserProvider) {
    this.videoParserProvider = videoParserProvider;
  }

  public static MembersInjector<OneBookApplication> create(
      Provider<VideoParser> videoParserProvider) {
    return new OneBookApplication_MembersInjector(videoParserProvider);
  }

  @Override
  public void injectMembers(OneBookApplication instance) {
    injectVideoParser(instance, videoParserProvider.get());
  }

  // Being static, it can be called with a VideoParser obtained elsewhere; the direct write
  // requires the videoParser field to stay non-private and non-final.
  public static void injectVideoParser(OneBookApplication instance, VideoParser videoParser) {
    instance.videoParser = videoParser;
  }
}
