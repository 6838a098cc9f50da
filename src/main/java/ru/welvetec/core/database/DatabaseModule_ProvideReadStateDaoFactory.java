/*
 * Supplies a ReadStateDao for dependency injection. get() takes a WelveTecDatabase from the held
 * provider and passes it to DatabaseModule.INSTANCE.provideReadStateDao. The static
 * provideReadStateDao lets a caller that already holds a database skip the factory object.
 */
package ru.welvetec.core.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideReadStateDaoFactory implements Factory<ReadStateDao> {
  private final Provider<WelveTecDatabase> dbProvider;

  public DatabaseModule_ProvideReadStateDaoFactory(Provider<WelveTecDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ReadStateDao get() {
    return provideReadStateDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideReadStateDaoFactory create(
      Provider<WelveTecDatabase> dbProvider) {
    return new DatabaseModule_ProvideReadStateDaoFactory(dbProvider);
  }

  public static ReadStateDao provideReadStateDao(WelveTecDatabase db) {
    // Throws NullPointerException if the module method returns null, so get() never returns a null
    // DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideReadStateDao(db));
  }
}
