/*
 * Supplies a StickersApi. get() obtains a Retrofit from its provider and passes it to
 * NetworkModule.INSTANCE.provideStickersApi, and the static method of the same name does this for
 * a Retrofit already in hand. Nothing is cached, so every get() repeats both steps.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.core.network.api.StickersApi;

public final class NetworkModule_ProvideStickersApiFactory implements Factory<StickersApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideStickersApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public StickersApi get() {
    return provideStickersApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideStickersApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideStickersApiFactory(retrofitProvider);
  }

  public static StickersApi provideStickersApi(Retrofit retrofit) {
    // Throws NullPointerException when the module returns null, so a StickersApi is never injected
    // as null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideStickersApi(retrofit));
  }
}
