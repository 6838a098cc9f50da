/*
 * Supplies an HttpLoggingInterceptor from NetworkModule.INSTANCE.provideLogging, which takes no
 * inputs. Because of that, the factory holds no providers and one shared factory object serves
 * every caller of create().
 */
package ru.welvetec.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideLoggingFactory implements Factory<HttpLoggingInterceptor> {
  @Override
  public HttpLoggingInterceptor get() {
    // Each call asks the module again, so sharing one interceptor is up to whoever holds the
    // result.
    return provideLogging();
  }

  public static NetworkModule_ProvideLoggingFactory create() {
    // Returns the same factory each time. The nested holder class is initialized on first access,
    // so INSTANCE is built lazily.
    return InstanceHolder.INSTANCE;
  }

  public static HttpLoggingInterceptor provideLogging() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLogging());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideLoggingFactory INSTANCE = new NetworkModule_ProvideLoggingFactory();
  }
}
