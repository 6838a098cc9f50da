/*
 * Supplies a MessageDao for Dagger: get() takes a database from dbProvider and passes it to the
 * module's provideMessageDao, which returns the DAO.
 */
package ru.welvetec.core.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideMessageDaoFactory implements Factory<MessageDao> {
  private final Provider<WelveTecDatabase> dbProvider;

  public DatabaseModule_ProvideMessageDaoFactory(Provider<WelveTecDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessageDao get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideMessageDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideMessageDaoFactory create(Provider<WelveTecDatabase> dbProvider) {
    return new DatabaseModule_ProvideMessageDaoFactory(dbProvider);
  }

  /**
   * If the module returns null, Preconditions throws at this point, so a MessageDao returned from
   * here is never null.
   */
  public static MessageDao provideMessageDao(WelveTecDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessageDao(db));
  }
}
