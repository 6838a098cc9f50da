/*
 * Supplies the media API: get fetches a Retrofit from the stored provider and feeds it to
 * provideMediaApi, which calls the module method and lets only a non-null API through.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;
import ru.welvetec.core.network.api.MediaApi;

public final class NetworkModule_ProvideMediaApiFactory implements Factory<MediaApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMediaApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MediaApi get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideMediaApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMediaApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMediaApiFactory(retrofitProvider);
  }

  /**
   * Static, so callers already holding a Retrofit can skip the factory; a null module result
   * raises an exception here.
   */
  public static MediaApi provideMediaApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaApi(retrofit));
  }
}
