/*
 * Builds MusicController objects for Dagger. It keeps one provider for the Context and one for the
 * SessionRepository. Each get() takes a value from both providers and passes them to newInstance,
 * which calls the constructor. The static create and newInstance methods let callers build the
 * factory or the controller directly.
 */
package ru.welvetec.android.ui.music;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.SessionRepository;

public final class MusicController_Factory implements Factory<MusicController> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionProvider;

  public MusicController_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public MusicController get() {
    return newInstance(contextProvider.get(), sessionProvider.get());
  }

  public static MusicController_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider) {
    return new MusicController_Factory(contextProvider, sessionProvider);
  }

  public static MusicController newInstance(Context context, SessionRepository session) {
    return new MusicController(context, session);
  }
}
