/*
 * Builds a TokenRefresher from a TokenStore and an AuthApi, each taken from its own provider only
 * when get() runs. Unlike the module-backed factories, it calls the constructor directly through
 * newInstance and does not check the result for null.
 */
package ru.welvetec.core.network.auth;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.model.TokenStore;
import ru.welvetec.core.network.api.AuthApi;

public final class TokenRefresher_Factory implements Factory<TokenRefresher> {
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<AuthApi> authApiProvider;

  public TokenRefresher_Factory(Provider<TokenStore> tokenStoreProvider,
      Provider<AuthApi> authApiProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.authApiProvider = authApiProvider;
  }

  @Override
  public TokenRefresher get() {
    // Both providers are asked again on each call, so every get() yields a new TokenRefresher.
    // Whether the store and API inside it are shared depends on the providers passed in.
    return newInstance(tokenStoreProvider.get(), authApiProvider.get());
  }

  public static TokenRefresher_Factory create(Provider<TokenStore> tokenStoreProvider,
      Provider<AuthApi> authApiProvider) {
    return new TokenRefresher_Factory(tokenStoreProvider, authApiProvider);
  }

  public static TokenRefresher newInstance(TokenStore tokenStore, AuthApi authApi) {
    return new TokenRefresher(tokenStore, authApi);
  }
}
