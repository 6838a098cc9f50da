/*
 * Supplies an OutboxDao for Dagger by taking a WelveTecDatabase from its provider and passing it
 * to the module's provideOutboxDao.
 */
package ru.welvetec.core.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideOutboxDaoFactory implements Factory<OutboxDao> {
  private final Provider<WelveTecDatabase> dbProvider;

  public DatabaseModule_ProvideOutboxDaoFactory(Provider<WelveTecDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public OutboxDao get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideOutboxDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideOutboxDaoFactory create(Provider<WelveTecDatabase> dbProvider) {
    return new DatabaseModule_ProvideOutboxDaoFactory(dbProvider);
  }

  /**
   * A caller that already has a database can use this directly; if the module returns null,
   * Preconditions throws instead of returning a null DAO.
   */
  public static OutboxDao provideOutboxDao(WelveTecDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideOutboxDao(db));
  }
}
