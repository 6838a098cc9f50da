/*
 * Supplies an InvitesApi. The Retrofit provider is resolved on every get(), not in the
 * constructor, and the Retrofit is passed to NetworkModule.INSTANCE.provideInvitesApi. Whether
 * calls share one Retrofit depends on the provider given to create().
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.core.network.api.InvitesApi;

public final class NetworkModule_ProvideInvitesApiFactory implements Factory<InvitesApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideInvitesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public InvitesApi get() {
    return provideInvitesApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideInvitesApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideInvitesApiFactory(retrofitProvider);
  }

  public static InvitesApi provideInvitesApi(Retrofit retrofit) {
    // Throws NullPointerException if the module hands back null, so injected InvitesApi values are
    // never null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideInvitesApi(retrofit));
  }
}
