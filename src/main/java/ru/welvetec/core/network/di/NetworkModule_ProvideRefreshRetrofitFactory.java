/*
 * Supplies the Retrofit the module builds from a client and a Json: get asks both providers,
 * client first, then passes the pair to provideRefreshRetrofit, which delegates to the module and
 * refuses a null result.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideRefreshRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  /**
   * Both providers are only stored here, so nothing is built until get runs.
   */
  public NetworkModule_ProvideRefreshRetrofitFactory(Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public Retrofit get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideRefreshRetrofit(clientProvider.get(), jsonProvider.get());
  }

  public static NetworkModule_ProvideRefreshRetrofitFactory create(Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider) {
    return new NetworkModule_ProvideRefreshRetrofitFactory(clientProvider, jsonProvider);
  }

  /**
   * Both arguments go straight to the module; this method adds only the null check.
   */
  public static Retrofit provideRefreshRetrofit(OkHttpClient client, Json json) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRefreshRetrofit(client, json));
  }
}
