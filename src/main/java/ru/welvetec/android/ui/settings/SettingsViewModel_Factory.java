/*
 * Builds SettingsViewModel instances for Dagger. The constructor keeps six providers, including an
 * Android Context. Each get call resolves all of them and passes them to newInstance, which calls
 * the SettingsViewModel constructor. create wraps the constructor, and newInstance lets callers
 * that already hold the dependencies bypass the providers.
 */
package ru.welvetec.android.ui.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.MediaRepository;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.data.SettingsRepository;
import ru.welvetec.core.model.TokenStore;
import ru.welvetec.core.network.api.AuthApi;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * The Context arrives through a provider like the other dependencies. Which Context it yields is
   * decided by the binding, not here.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<TokenStore> tokensProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<SettingsRepository> settingsProvider,
      Provider<MediaRepository> mediaProvider, Provider<AuthApi> authApiProvider,
      Provider<TokenStore> tokensProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
    this.mediaProvider = mediaProvider;
    this.authApiProvider = authApiProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Every call asks each provider again, in constructor parameter order. Sharing of the session,
    // settings, media, auth and token objects between view models therefore depends on the
    // bindings' scopes.
    return newInstance(contextProvider.get(), sessionProvider.get(), settingsProvider.get(), mediaProvider.get(), authApiProvider.get(), tokensProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<SettingsRepository> settingsProvider,
      Provider<MediaRepository> mediaProvider, Provider<AuthApi> authApiProvider,
      Provider<TokenStore> tokensProvider) {
    // Nothing is cached, so separate calls give separate factories.
    return new SettingsViewModel_Factory(contextProvider, sessionProvider, settingsProvider, mediaProvider, authApiProvider, tokensProvider);
  }

  public static SettingsViewModel newInstance(Context context, SessionRepository session,
      SettingsRepository settings, MediaRepository media, AuthApi authApi, TokenStore tokens) {
    // Arguments are forwarded in order without checks here.
    return new SettingsViewModel(context, session, settings, media, authApi, tokens);
  }
}
