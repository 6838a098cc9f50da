/*
 * Supplies the OkHttpClient the module builds as its refresh client: get takes a logging
 * interceptor from its provider and passes it to provideRefreshClient, which has the module build
 * the client and rejects null.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideRefreshClientFactory implements Factory<OkHttpClient> {
  /**
   * Source of the interceptor; it is asked once per factory get, so that provider decides whether
   * clients share one interceptor.
   */
  private final Provider<HttpLoggingInterceptor> loggingProvider;

  public NetworkModule_ProvideRefreshClientFactory(Provider<HttpLoggingInterceptor> loggingProvider) {
    this.loggingProvider = loggingProvider;
  }

  @Override
  public OkHttpClient get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideRefreshClient(loggingProvider.get());
  }

  public static NetworkModule_ProvideRefreshClientFactory create(Provider<HttpLoggingInterceptor> loggingProvider) {
    return new NetworkModule_ProvideRefreshClientFactory(loggingProvider);
  }

  public static OkHttpClient provideRefreshClient(HttpLoggingInterceptor logging) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRefreshClient(logging));
  }
}
