/*
 * Supplies UsersApi to Dagger. get() pulls a Retrofit from its provider and passes it to
 * NetworkModule.provideUsersApi.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;
import ru.welvetec.core.network.api.UsersApi;

public final class NetworkModule_ProvideUsersApiFactory implements Factory<UsersApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideUsersApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UsersApi get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideUsersApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideUsersApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideUsersApiFactory(retrofitProvider);
  }

  /**
   * This method is static, so it needs no factory instance. If the module method returns null,
   * checkNotNullFromProvides throws rather than passing null on.
   */
  public static UsersApi provideUsersApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideUsersApi(retrofit));
  }
}
