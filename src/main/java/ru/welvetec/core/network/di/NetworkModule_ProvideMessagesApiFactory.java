/*
 * Supplies the messages API in two steps: get obtains a Retrofit from its provider, then
 * provideMessagesApi asks the module for the API built on it and checks that it is not null.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;
import ru.welvetec.core.network.api.MessagesApi;

public final class NetworkModule_ProvideMessagesApiFactory implements Factory<MessagesApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMessagesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MessagesApi get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideMessagesApi(retrofitProvider.get());
  }

  /**
   * Wraps the given provider in a fresh factory; the provider is asked for nothing until get runs.
   */
  public static NetworkModule_ProvideMessagesApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMessagesApiFactory(retrofitProvider);
  }

  public static MessagesApi provideMessagesApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMessagesApi(retrofit));
  }
}
