/*
 * Dagger factory for the main-stack OkHttpClient. get() reads the logging interceptor, the auth
 * interceptor and the token authenticator from three providers, in that order, and passes them to
 * the static provideOkHttpClient. That static method calls NetworkModule.provideOkHttpClient and
 * can also serve callers that already hold the three instances.
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import ru.welvetec.core.network.auth.AuthInterceptor;
import ru.welvetec.core.network.auth.TokenAuthenticator;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<HttpLoggingInterceptor> loggingProvider;

  private final Provider<AuthInterceptor> authProvider;

  private final Provider<TokenAuthenticator> authenticatorProvider;

  /**
   * The providers are only stored here; none of them is asked for a value until get() runs.
   */
  public NetworkModule_ProvideOkHttpClientFactory(Provider<HttpLoggingInterceptor> loggingProvider, Provider<AuthInterceptor> authProvider, Provider<TokenAuthenticator> authenticatorProvider) {
    this.loggingProvider = loggingProvider;
    this.authProvider = authProvider;
    this.authenticatorProvider = authenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideOkHttpClient(loggingProvider.get(), authProvider.get(), authenticatorProvider.get());
  }

  /**
   * Builds the same object as the constructor; the arguments keep the module method's order of
   * logging, auth and authenticator.
   */
  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<HttpLoggingInterceptor> loggingProvider, Provider<AuthInterceptor> authProvider, Provider<TokenAuthenticator> authenticatorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(loggingProvider, authProvider, authenticatorProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpLoggingInterceptor logging, AuthInterceptor auth, TokenAuthenticator authenticator) {
    // A null from the module method throws NullPointerException here instead of reaching callers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(logging, auth, authenticator));
  }
}
