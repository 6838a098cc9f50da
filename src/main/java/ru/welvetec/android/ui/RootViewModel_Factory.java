/*
 * Creates RootViewModel instances: get fetches a SessionRepository from the stored provider and
 * passes it to newInstance, which calls the RootViewModel constructor; create is a static alias
 * for the constructor.
 */
package ru.welvetec.android.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.SessionRepository;

public final class RootViewModel_Factory implements Factory<RootViewModel> {
  private final Provider<SessionRepository> sessionProvider;

  public RootViewModel_Factory(Provider<SessionRepository> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public RootViewModel get() {
    // Builds a new RootViewModel on every call; no instance is cached.
    return newInstance(sessionProvider.get());
  }

  public static RootViewModel_Factory create(Provider<SessionRepository> sessionProvider) {
    return new RootViewModel_Factory(sessionProvider);
  }

  public static RootViewModel newInstance(SessionRepository session) {
    return new RootViewModel(session);
  }
}
