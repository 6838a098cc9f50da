/*
 * Supplies a MusicApi for dependency injection. The Retrofit provider is called only inside get(),
 * and its result is passed to NetworkModule.INSTANCE.provideMusicApi. The static provideMusicApi
 * skips the provider for callers that already hold a Retrofit.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.core.network.api.MusicApi;

public final class NetworkModule_ProvideMusicApiFactory implements Factory<MusicApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMusicApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MusicApi get() {
    return provideMusicApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMusicApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMusicApiFactory(retrofitProvider);
  }

  public static MusicApi provideMusicApi(Retrofit retrofit) {
    // Throws NullPointerException when the module returns null, so consumers never receive a null
    // MusicApi.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMusicApi(retrofit));
  }
}
