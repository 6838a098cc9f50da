/*
 * Creates AuthViewModel instances from four dependencies: session, media and settings repositories
 * plus an Android Context. The constructor and the static create both store one provider per
 * dependency. get pulls one value from each provider in parameter order and forwards them to
 * newInstance, which calls the AuthViewModel constructor.
 */
package ru.welvetec.android.ui.auth;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.MediaRepository;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.data.SettingsRepository;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<SessionRepository> sessionProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<SettingsRepository> settingsProvider;

  /**
   * The Context comes last here, unlike in MessageNotifications_Factory, where it is the first
   * argument.
   */
  private final Provider<Context> contextProvider;

  public AuthViewModel_Factory(Provider<SessionRepository> sessionProvider,
      Provider<MediaRepository> mediaProvider, Provider<SettingsRepository> settingsProvider,
      Provider<Context> contextProvider) {
    this.sessionProvider = sessionProvider;
    this.mediaProvider = mediaProvider;
    this.settingsProvider = settingsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthViewModel get() {
    // Every call builds a new AuthViewModel; a provider that throws stops the build before
    // construction.
    return newInstance(sessionProvider.get(), mediaProvider.get(), settingsProvider.get(), contextProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<SessionRepository> sessionProvider,
      Provider<MediaRepository> mediaProvider, Provider<SettingsRepository> settingsProvider,
      Provider<Context> contextProvider) {
    return new AuthViewModel_Factory(sessionProvider, mediaProvider, settingsProvider, contextProvider);
  }

  public static AuthViewModel newInstance(SessionRepository session, MediaRepository media,
      SettingsRepository settings, Context context) {
    return new AuthViewModel(session, media, settings, context);
  }
}
