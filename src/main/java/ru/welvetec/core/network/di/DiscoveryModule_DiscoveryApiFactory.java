/*
 * Supplies the discovery API to the dependency graph: get pulls a Retrofit from its provider and
 * hands it to the static discoveryApi, which calls the module's discoveryApi and checks the
 * result.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;
import ru.welvetec.core.network.api.DiscoveryApi;

public final class DiscoveryModule_DiscoveryApiFactory implements Factory<DiscoveryApi> {
  private final Provider<Retrofit> retrofitProvider;

  public DiscoveryModule_DiscoveryApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DiscoveryApi get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return discoveryApi(retrofitProvider.get());
  }

  public static DiscoveryModule_DiscoveryApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new DiscoveryModule_DiscoveryApiFactory(retrofitProvider);
  }

  /**
   * Callable without a factory instance; a null from the module method throws an exception instead
   * of reaching callers.
   */
  public static DiscoveryApi discoveryApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(DiscoveryModule.INSTANCE.discoveryApi(retrofit));
  }
}
