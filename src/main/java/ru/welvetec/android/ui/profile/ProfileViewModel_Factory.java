/*
 * Builds ProfileViewModel instances for Dagger. The constructor stores six providers, and each get
 * call pulls one value from every provider and passes them to newInstance, which calls the
 * ProfileViewModel constructor. create is a static wrapper around the constructor, and newInstance
 * serves callers that already hold the six dependencies.
 */
package ru.welvetec.android.ui.profile;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.ConnectivityMonitor;
import ru.welvetec.core.data.DiscoveryRepository;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.network.api.DiscoveryApi;
import ru.welvetec.core.network.api.UsersApi;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Providers are stored unresolved, so no dependency is obtained until get runs.
   */
  private final Provider<UsersApi> usersApiProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<DiscoveryRepository> discoveryProvider;

  private final Provider<DiscoveryApi> discoveryApiProvider;

  private final Provider<ChatRepository> chatsProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  public ProfileViewModel_Factory(Provider<UsersApi> usersApiProvider,
      Provider<SessionRepository> sessionProvider, Provider<DiscoveryRepository> discoveryProvider,
      Provider<DiscoveryApi> discoveryApiProvider, Provider<ChatRepository> chatsProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    this.usersApiProvider = usersApiProvider;
    this.sessionProvider = sessionProvider;
    this.discoveryProvider = discoveryProvider;
    this.discoveryApiProvider = discoveryApiProvider;
    this.chatsProvider = chatsProvider;
    this.connectivityProvider = connectivityProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Values are fetched in the constructor's parameter order. Every call asks all six providers
    // again, so whether two view models share a repository depends on how each binding is scoped,
    // not on this class.
    return newInstance(usersApiProvider.get(), sessionProvider.get(), discoveryProvider.get(), discoveryApiProvider.get(), chatsProvider.get(), connectivityProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<UsersApi> usersApiProvider,
      Provider<SessionRepository> sessionProvider,
      Provider<DiscoveryRepository> discoveryProvider, Provider<DiscoveryApi> discoveryApiProvider,
      Provider<ChatRepository> chatsProvider, Provider<ConnectivityMonitor> connectivityProvider) {
    // Nothing is cached here, so each create call returns a new factory.
    return new ProfileViewModel_Factory(usersApiProvider, sessionProvider, discoveryProvider, discoveryApiProvider, chatsProvider, connectivityProvider);
  }

  public static ProfileViewModel newInstance(UsersApi usersApi, SessionRepository session,
      DiscoveryRepository discovery, DiscoveryApi discoveryApi, ChatRepository chats,
      ConnectivityMonitor connectivity) {
    // Arguments pass straight through in the same order, with no null checks at this level.
    return new ProfileViewModel(usersApi, session, discovery, discoveryApi, chats, connectivity);
  }
}
