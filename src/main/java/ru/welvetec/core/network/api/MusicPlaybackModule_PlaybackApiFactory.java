/*
 * Supplies a MusicPlaybackApi. Each get() fetches a Retrofit instance from its provider and passes
 * it to MusicPlaybackModule.INSTANCE.playbackApi. The static playbackApi serves callers that
 * already have a Retrofit, and create() does the same as the constructor.
 */
package ru.welvetec.core.network.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class MusicPlaybackModule_PlaybackApiFactory implements Factory<MusicPlaybackApi> {
  private final Provider<Retrofit> retrofitProvider;

  public MusicPlaybackModule_PlaybackApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MusicPlaybackApi get() {
    return playbackApi(retrofitProvider.get());
  }

  public static MusicPlaybackModule_PlaybackApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new MusicPlaybackModule_PlaybackApiFactory(retrofitProvider);
  }

  public static MusicPlaybackApi playbackApi(Retrofit retrofit) {
    // A null result from the module becomes a NullPointerException here and never reaches the
    // caller.
    return Preconditions.checkNotNullFromProvides(MusicPlaybackModule.INSTANCE.playbackApi(retrofit));
  }
}
