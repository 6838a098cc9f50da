/*
 * Supplies an AuthApi through NetworkModule.INSTANCE.provideRefreshAuthApi, using a Retrofit
 * fetched from the held provider on each get(). This factory is the source of the AuthApi that
 * TokenRefresher_Factory receives when the two are wired together.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.core.network.api.AuthApi;

public final class NetworkModule_ProvideRefreshAuthApiFactory implements Factory<AuthApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideRefreshAuthApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AuthApi get() {
    // A fresh provider lookup happens per call, so the Retrofit used depends on that provider's
    // own scoping.
    return provideRefreshAuthApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideRefreshAuthApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideRefreshAuthApiFactory(retrofitProvider);
  }

  public static AuthApi provideRefreshAuthApi(Retrofit retrofit) {
    // A null AuthApi from the module becomes a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRefreshAuthApi(retrofit));
  }
}
