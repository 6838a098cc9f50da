/*
 * Builds the WelveTecDatabase for Dagger by taking an Android Context from its provider and
 * passing it to the module's provideDatabase.
 */
package ru.welvetec.core.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import android.content.Context;

public final class DatabaseModule_ProvideDatabaseFactory implements Factory<WelveTecDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WelveTecDatabase get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  /**
   * Static, so a caller that already has a Context can call it directly without a factory
   * instance. If the module returns null, Preconditions throws an exception here, so callers never
   * receive a null database.
   */
  public static WelveTecDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
