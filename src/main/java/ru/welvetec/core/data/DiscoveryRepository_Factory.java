/*
 * Builds a DiscoveryRepository from the discovery API, the chats API, a ChatRepository, the
 * session repository and a connectivity monitor. get() resolves the five stored providers in that
 * order and passes the results to newInstance, which calls the DiscoveryRepository constructor.
 * Each call gives a new repository.
 */
package ru.welvetec.core.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.network.api.ChatsApi;
import ru.welvetec.core.network.api.DiscoveryApi;

public final class DiscoveryRepository_Factory implements Factory<DiscoveryRepository> {
  private final Provider<DiscoveryApi> apiProvider;

  private final Provider<ChatsApi> chatsApiProvider;

  /**
   * Resolving this provider may build a whole ChatRepository, with its ten dependencies, before
   * the discovery repository exists.
   */
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  public DiscoveryRepository_Factory(Provider<DiscoveryApi> apiProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    this.apiProvider = apiProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.chatsProvider = chatsProvider;
    this.sessionProvider = sessionProvider;
    this.connectivityProvider = connectivityProvider;
  }

  @Override
  public DiscoveryRepository get() {
    // Both the raw chats API and a ChatRepository are requested. If the ChatRepository provider
    // throws, the session and connectivity providers are never asked.
    return newInstance(apiProvider.get(), chatsApiProvider.get(), chatsProvider.get(), sessionProvider.get(), connectivityProvider.get());
  }

  public static DiscoveryRepository_Factory create(Provider<DiscoveryApi> apiProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    return new DiscoveryRepository_Factory(apiProvider, chatsApiProvider, chatsProvider, sessionProvider, connectivityProvider);
  }

  public static DiscoveryRepository newInstance(DiscoveryApi api, ChatsApi chatsApi,
      ChatRepository chats, SessionRepository session, ConnectivityMonitor connectivity) {
    return new DiscoveryRepository(api, chatsApi, chats, session, connectivity);
  }
}
