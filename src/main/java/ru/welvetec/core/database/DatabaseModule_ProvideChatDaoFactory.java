/*
 * Supplies a ChatDao to Dagger by taking a WelveTecDatabase from its provider and passing it to
 * the module's provideChatDao.
 */
package ru.welvetec.core.database;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideChatDaoFactory implements Factory<ChatDao> {
  private final Provider<WelveTecDatabase> dbProvider;

  public DatabaseModule_ProvideChatDaoFactory(Provider<WelveTecDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ChatDao get() {
    // Asks its providers again on every call; this factory caches nothing itself.
    return provideChatDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideChatDaoFactory create(Provider<WelveTecDatabase> dbProvider) {
    return new DatabaseModule_ProvideChatDaoFactory(dbProvider);
  }

  /**
   * Both get() and any caller that already holds a database use this; if the module returns null,
   * Preconditions throws an exception here instead of passing the null on.
   */
  public static ChatDao provideChatDao(WelveTecDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideChatDao(db));
  }
}
