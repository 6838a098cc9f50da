/*
 * Supplies a MiscApi. Each get() pulls a Retrofit from the held provider and passes it to
 * NetworkModule.INSTANCE.provideMiscApi, and the result is checked for null before it is returned.
 * provideMiscApi can also be called statically with a ready Retrofit.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.core.network.api.MiscApi;

public final class NetworkModule_ProvideMiscApiFactory implements Factory<MiscApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMiscApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MiscApi get() {
    return provideMiscApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideMiscApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMiscApiFactory(retrofitProvider);
  }

  public static MiscApi provideMiscApi(Retrofit retrofit) {
    // A null from the module raises NullPointerException here instead of being injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMiscApi(retrofit));
  }
}
