/*
 * Builds MediaCallFactory instances for Dagger from a TokenStore provider and a TokenRefresher
 * provider. get asks both providers for a value on every call and hands them to newInstance, so
 * each get constructs a new MediaCallFactory.
 */
package ru.welvetec.core.network.auth;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.model.TokenStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MediaCallFactory_Factory implements Factory<MediaCallFactory> {

  public MediaCallFactory_Factory(Provider<TokenStore> storeProvider,
      Provider<TokenRefresher> refresherProvider) {
      this.storeProvider = storeProvider;
      this.refresherProvider = refresherProvider;
  }

  private final Provider<TokenStore> storeProvider;

  private final Provider<TokenRefresher> refresherProvider;

  @Override
  public MediaCallFactory get() {
    return newInstance(storeProvider.get(), refresherProvider.get());
  }

  public static MediaCallFactory_Factory create(Provider<TokenStore> storeProvider,
      Provider<TokenRefresher> refresherProvider) {
    return new MediaCallFactory_Factory(storeProvider, refresherProvider);
  }

  // Constructs with no provider lookups, for callers that already hold a store and a refresher.
  public static MediaCallFactory newInstance(TokenStore store, TokenRefresher refresher) {
    return new MediaCallFactory(store, refresher);
  }
}
