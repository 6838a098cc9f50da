/*
 * Supplies a ChatsApi for dependency injection. get() asks the Retrofit provider for an instance
 * and hands it to NetworkModule.INSTANCE.provideChatsApi. The static provideChatsApi gives the
 * same result to code that already holds a Retrofit.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.core.network.api.ChatsApi;

public final class NetworkModule_ProvideChatsApiFactory implements Factory<ChatsApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideChatsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChatsApi get() {
    return provideChatsApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideChatsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideChatsApiFactory(retrofitProvider);
  }

  public static ChatsApi provideChatsApi(Retrofit retrofit) {
    // Throws NullPointerException when the module returns null, so a missing ChatsApi fails at
    // lookup rather than at first use.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideChatsApi(retrofit));
  }
}
