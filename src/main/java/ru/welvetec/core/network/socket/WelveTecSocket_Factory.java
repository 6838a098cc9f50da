/*
 * Builds a WelveTecSocket from a TokenStore, a TokenRefresher and a kotlinx Json instance, each
 * obtained from its own provider. The constructor only stores the providers, so making the factory
 * builds neither a socket nor its dependencies. newInstance lets callers pass ready objects
 * directly, and it calls the WelveTecSocket constructor without checking for null.
 */
package ru.welvetec.core.network.socket;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import ru.welvetec.core.model.TokenStore;
import ru.welvetec.core.network.auth.TokenRefresher;

public final class WelveTecSocket_Factory implements Factory<WelveTecSocket> {
  /**
   * Shares its TokenStore source with TokenRefresher_Factory when both are wired from the same
   * provider.
   */
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<TokenRefresher> refresherProvider;

  private final Provider<Json> jsonProvider;

  public WelveTecSocket_Factory(Provider<TokenStore> tokenStoreProvider,
      Provider<TokenRefresher> refresherProvider, Provider<Json> jsonProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.refresherProvider = refresherProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public WelveTecSocket get() {
    // All three providers are asked on each call, and every get() builds a new WelveTecSocket.
    // Sharing one socket means holding the result.
    return newInstance(tokenStoreProvider.get(), refresherProvider.get(), jsonProvider.get());
  }

  public static WelveTecSocket_Factory create(Provider<TokenStore> tokenStoreProvider,
      Provider<TokenRefresher> refresherProvider, Provider<Json> jsonProvider) {
    return new WelveTecSocket_Factory(tokenStoreProvider, refresherProvider, jsonProvider);
  }

  public static WelveTecSocket newInstance(TokenStore tokenStore, TokenRefresher refresher,
      Json json) {
    // Passes the arguments in the order token store, refresher, Json, which is the same order in
    // which create() and the constructor take their providers.
    return new WelveTecSocket(tokenStore, refresher, json);
  }
}
