/*
 * Creates ChatListViewModel instances from seven providers, one per constructor argument. get()
 * resolves every provider and hands the values to newInstance, which calls the constructor. The
 * factory holds only final provider references set once at construction, so one factory can serve
 * repeated get() calls, each of which produces a new view model.
 */
package ru.welvetec.android.ui.chats;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ChatDraftRepository;
import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.ConnectivityMonitor;
import ru.welvetec.core.data.DiscoveryRepository;
import ru.welvetec.core.data.RealtimeCoordinator;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.network.api.UsersApi;

public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  /**
   * Providers are stored unresolved, so nothing is fetched until get(). The field order follows
   * the constructor's parameters.
   */
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<RealtimeCoordinator> realtimeProvider;

  private final Provider<DiscoveryRepository> discoveryProvider;

  private final Provider<UsersApi> usersApiProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  private final Provider<ChatDraftRepository> draftsProvider;

  /**
   * Only assigns the fields. Null providers are not rejected here and would fail at the first
   * get().
   */
  public ChatListViewModel_Factory(Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider, Provider<RealtimeCoordinator> realtimeProvider,
      Provider<DiscoveryRepository> discoveryProvider, Provider<UsersApi> usersApiProvider,
      Provider<ConnectivityMonitor> connectivityProvider, Provider<ChatDraftRepository> draftsProvider) {
    this.chatsProvider = chatsProvider;
    this.sessionProvider = sessionProvider;
    this.realtimeProvider = realtimeProvider;
    this.discoveryProvider = discoveryProvider;
    this.usersApiProvider = usersApiProvider;
    this.connectivityProvider = connectivityProvider;
    this.draftsProvider = draftsProvider;
  }

  @Override
  public ChatListViewModel get() {
    // Arguments are evaluated left to right, from chatsProvider through draftsProvider. An
    // exception from any provider stops the remaining calls, and no ChatListViewModel is created.
    return newInstance(chatsProvider.get(), sessionProvider.get(), realtimeProvider.get(), discoveryProvider.get(), usersApiProvider.get(), connectivityProvider.get(), draftsProvider.get());
  }

  /**
   * Each call returns a new factory that wraps the given providers unchanged.
   */
  public static ChatListViewModel_Factory create(Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider, Provider<RealtimeCoordinator> realtimeProvider,
      Provider<DiscoveryRepository> discoveryProvider, Provider<UsersApi> usersApiProvider,
      Provider<ConnectivityMonitor> connectivityProvider, Provider<ChatDraftRepository> draftsProvider) {
    return new ChatListViewModel_Factory(chatsProvider, sessionProvider, realtimeProvider, discoveryProvider, usersApiProvider, connectivityProvider, draftsProvider);
  }

  /**
   * Takes resolved dependencies directly. Keep its parameter order aligned with both get() and the
   * ChatListViewModel constructor.
   */
  public static ChatListViewModel newInstance(ChatRepository chats, SessionRepository session,
      RealtimeCoordinator realtime, DiscoveryRepository discovery, UsersApi usersApi,
      ConnectivityMonitor connectivity, ChatDraftRepository drafts) {
    return new ChatListViewModel(chats, session, realtime, discovery, usersApi, connectivity, drafts);
  }
}
