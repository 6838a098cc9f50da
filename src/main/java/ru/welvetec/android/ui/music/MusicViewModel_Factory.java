/*
 * Builds MusicViewModel objects for Dagger from six dependencies: a Context, the music and session
 * repositories, a MusicController, MusicPlaylists and a MusicSleepTimer. Each dependency has its
 * own provider field. get() reads all six providers in constructor order and hands the values to
 * newInstance, which calls the MusicViewModel constructor. The static create method builds the
 * factory from the same six providers.
 */
package ru.welvetec.android.ui.music;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.MusicRepository;
import ru.welvetec.core.data.SessionRepository;

public final class MusicViewModel_Factory implements Factory<MusicViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<MusicRepository> repositoryProvider;

  private final Provider<MusicController> controllerProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<MusicPlaylists> playlistsProvider;

  private final Provider<MusicSleepTimer> sleepTimerProvider;

  public MusicViewModel_Factory(Provider<Context> contextProvider,
      Provider<MusicRepository> repositoryProvider, Provider<MusicController> controllerProvider,
      Provider<SessionRepository> sessionProvider, Provider<MusicPlaylists> playlistsProvider,
      Provider<MusicSleepTimer> sleepTimerProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.controllerProvider = controllerProvider;
    this.sessionProvider = sessionProvider;
    this.playlistsProvider = playlistsProvider;
    this.sleepTimerProvider = sleepTimerProvider;
  }

  @Override
  public MusicViewModel get() {
    // The argument order here must match the constructor's parameter order. Providers are read
    // from left to right, so if one throws, the later ones are never asked and no view model is
    // made.
    return newInstance(contextProvider.get(), repositoryProvider.get(), controllerProvider.get(), sessionProvider.get(), playlistsProvider.get(), sleepTimerProvider.get());
  }

  public static MusicViewModel_Factory create(Provider<Context> contextProvider,
      Provider<MusicRepository> repositoryProvider, Provider<MusicController> controllerProvider,
      Provider<SessionRepository> sessionProvider, Provider<MusicPlaylists> playlistsProvider,
      Provider<MusicSleepTimer> sleepTimerProvider) {
    return new MusicViewModel_Factory(contextProvider, repositoryProvider, controllerProvider, sessionProvider, playlistsProvider, sleepTimerProvider);
  }

  /**
   * The Context parameter is named prewarmContext, but it receives the value that contextProvider
   * supplies.
   */
  public static MusicViewModel newInstance(Context prewarmContext, MusicRepository repository,
      MusicController controller, SessionRepository session, MusicPlaylists playlists,
      MusicSleepTimer sleepTimer) {
    return new MusicViewModel(prewarmContext, repository, controller, session, playlists, sleepTimer);
  }
}
