/*
 * Supplies a UserDao for Dagger: each get() fetches a WelveTecDatabase from dbProvider and passes
 * it to the module's provideUserDao.
 */
package ru.welvetec.core.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideUserDaoFactory implements Factory<UserDao> {
  private final Provider<WelveTecDatabase> dbProvider;

  public DatabaseModule_ProvideUserDaoFactory(Provider<WelveTecDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public UserDao get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideUserDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideUserDaoFactory create(Provider<WelveTecDatabase> dbProvider) {
    return new DatabaseModule_ProvideUserDaoFactory(dbProvider);
  }

  /**
   * The null check sits here, so both get() and direct callers fail at once with an exception when
   * the module returns null.
   */
  public static UserDao provideUserDao(WelveTecDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideUserDao(db));
  }
}
