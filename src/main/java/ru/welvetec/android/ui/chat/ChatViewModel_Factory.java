/*
 * Builds ChatViewModel instances for the Dagger graph by holding fourteen providers, one per
 * constructor argument. Each get() call asks every provider for its value and passes the results
 * through newInstance into the ChatViewModel constructor. The public constructor and create() only
 * store the providers. newInstance can also be called directly with ready dependencies, skipping
 * the providers. The factory has no mutable state, and its one ordering rule is that the arguments
 * follow the ChatViewModel constructor's parameter order.
 */
package ru.welvetec.android.ui.chat;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.android.notifications.MessageNotifications;
import ru.welvetec.android.ui.music.MusicController;
import ru.welvetec.core.data.ChatDraftRepository;
import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.ConnectivityMonitor;
import ru.welvetec.core.data.MediaRepository;
import ru.welvetec.core.data.MessageRepository;
import ru.welvetec.core.data.MusicRepository;
import ru.welvetec.core.data.RealtimeCoordinator;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.data.SettingsRepository;
import ru.welvetec.core.network.api.DiscoveryApi;
import ru.welvetec.core.network.api.StickersApi;
import ru.welvetec.core.network.api.UsersApi;

/**
 * Implementing Dagger's Factory lets the graph use this object as a Provider of ChatViewModel.
 * Each get() yields a distinct view model because newInstance always invokes the constructor.
 */
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * The fields keep providers rather than resolved objects, so no dependency is requested until
   * get() runs. Whether a provider hands back a shared or a fresh object depends on how it was
   * bound, not on this class.
   */
  private final Provider<MessageRepository> messagesProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<ChatRepository> chatsProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<RealtimeCoordinator> realtimeProvider;

  private final Provider<MusicRepository> musicProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<StickersApi> stickersApiProvider;

  private final Provider<MusicController> playerProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  private final Provider<DiscoveryApi> discoveryApiProvider;

  private final Provider<UsersApi> usersApiProvider;

  private final Provider<MessageNotifications> notificationsProvider;

  private final Provider<ChatDraftRepository> draftsProvider;

  /**
   * Stores the providers without calling them or checking them. A null provider shows up only as a
   * NullPointerException at the first get().
   */
  public ChatViewModel_Factory(Provider<MessageRepository> messagesProvider,
      Provider<MediaRepository> mediaProvider, Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider, Provider<RealtimeCoordinator> realtimeProvider,
      Provider<MusicRepository> musicProvider, Provider<SettingsRepository> settingsProvider,
      Provider<StickersApi> stickersApiProvider, Provider<MusicController> playerProvider,
      Provider<ConnectivityMonitor> connectivityProvider, Provider<DiscoveryApi> discoveryApiProvider,
      Provider<UsersApi> usersApiProvider, Provider<MessageNotifications> notificationsProvider,
      Provider<ChatDraftRepository> draftsProvider) {
    this.messagesProvider = messagesProvider;
    this.mediaProvider = mediaProvider;
    this.chatsProvider = chatsProvider;
    this.sessionProvider = sessionProvider;
    this.realtimeProvider = realtimeProvider;
    this.musicProvider = musicProvider;
    this.settingsProvider = settingsProvider;
    this.stickersApiProvider = stickersApiProvider;
    this.playerProvider = playerProvider;
    this.connectivityProvider = connectivityProvider;
    this.discoveryApiProvider = discoveryApiProvider;
    this.usersApiProvider = usersApiProvider;
    this.notificationsProvider = notificationsProvider;
    this.draftsProvider = draftsProvider;
  }

  @Override
  public ChatViewModel get() {
    // Java evaluates the arguments left to right, so messagesProvider is resolved first and
    // draftsProvider last. If any provider throws, the later ones are never called and no view
    // model is built.
    return newInstance(messagesProvider.get(), mediaProvider.get(), chatsProvider.get(), sessionProvider.get(), realtimeProvider.get(), musicProvider.get(), settingsProvider.get(), stickersApiProvider.get(), playerProvider.get(), connectivityProvider.get(), discoveryApiProvider.get(), usersApiProvider.get(), notificationsProvider.get(), draftsProvider.get());
  }

  /**
   * Static alternative to the constructor: every call returns a new factory that stores the same
   * fourteen providers in the same order.
   */
  public static ChatViewModel_Factory create(Provider<MessageRepository> messagesProvider,
      Provider<MediaRepository> mediaProvider, Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider, Provider<RealtimeCoordinator> realtimeProvider,
      Provider<MusicRepository> musicProvider, Provider<SettingsRepository> settingsProvider,
      Provider<StickersApi> stickersApiProvider, Provider<MusicController> playerProvider,
      Provider<ConnectivityMonitor> connectivityProvider, Provider<DiscoveryApi> discoveryApiProvider,
      Provider<UsersApi> usersApiProvider, Provider<MessageNotifications> notificationsProvider,
      Provider<ChatDraftRepository> draftsProvider) {
    return new ChatViewModel_Factory(messagesProvider, mediaProvider, chatsProvider, sessionProvider, realtimeProvider, musicProvider, settingsProvider, stickersApiProvider, playerProvider, connectivityProvider, discoveryApiProvider, usersApiProvider, notificationsProvider, draftsProvider);
  }

  /**
   * Builds the view model from already-resolved dependencies with no provider involved. Because
   * every parameter has a different type, a mismatch with the ChatViewModel constructor's order
   * fails to compile.
   */
  public static ChatViewModel newInstance(MessageRepository messages, MediaRepository media,
      ChatRepository chats, SessionRepository session, RealtimeCoordinator realtime,
      MusicRepository music, SettingsRepository settings, StickersApi stickersApi,
      MusicController player, ConnectivityMonitor connectivity, DiscoveryApi discoveryApi,
      UsersApi usersApi, MessageNotifications notifications, ChatDraftRepository drafts) {
    return new ChatViewModel(messages, media, chats, session, realtime, music, settings, stickersApi, player, connectivity, discoveryApi, usersApi, notifications, drafts);
  }
}
