/*
 * Fills three fields of an existing MusicPlaybackService instead of constructing one.
 * injectMembers takes a MusicRepository, a SessionRepository and a MusicSleepTimer from its
 * providers and assigns each through its own static setter. The setters write the service's fields
 * directly, so those fields must be reachable from this package.
 */
package ru.welvetec.android.ui.music;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.welvetec.core.data.MusicRepository;
import ru.welvetec.core.data.SessionRepository;

public final class MusicPlaybackService_MembersInjector implements MembersInjector<MusicPlaybackService> {
  private final Provider<MusicRepository> musicProvider;

  private final Provider<SessionRepository> accountsProvider;

  private final Provider<MusicSleepTimer> sleepTimerProvider;

  public MusicPlaybackService_MembersInjector(Provider<MusicRepository> musicProvider,
      Provider<SessionRepository> accountsProvider, Provider<MusicSleepTimer> sleepTimerProvider) {
    this.musicProvider = musicProvider;
    this.accountsProvider = accountsProvider;
    this.sleepTimerProvider = sleepTimerProvider;
  }

  public static MembersInjector<MusicPlaybackService> create(
      Provider<MusicRepository> musicProvider, Provider<SessionRepository> accountsProvider,
      Provider<MusicSleepTimer> sleepTimerProvider) {
    return new MusicPlaybackService_MembersInjector(musicProvider, accountsProvider, sleepTimerProvider);
  }

  @Override
  public void injectMembers(MusicPlaybackService instance) {
    // Fields are set in the order music, accounts, sleep timer. If a provider throws, the fields
    // after it stay unset on the instance.
    injectMusic(instance, musicProvider.get());
    injectAccounts(instance, accountsProvider.get());
    injectSleepTimer(instance, sleepTimerProvider.get());
  }

  public static void injectMusic(MusicPlaybackService instance, MusicRepository music) {
    // This is a plain assignment with no null check, so a null argument is stored as it is.
    instance.music = music;
  }

  public static void injectAccounts(MusicPlaybackService instance, SessionRepository accounts) {
    instance.accounts = accounts;
  }

  public static void injectSleepTimer(MusicPlaybackService instance, MusicSleepTimer sleepTimer) {
    instance.sleepTimer = sleepTimer;
  }
}
