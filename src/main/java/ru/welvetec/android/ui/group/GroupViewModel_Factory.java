/*
 * Builds a GroupViewModel from seven providers: an Android Context, the group and media
 * repositories, the session repository, the users API, the socket and the connectivity monitor.
 * The constructor and create() only store the providers, so nothing is resolved until get(). Each
 * get() call then reads every provider once, in constructor-parameter order, and hands the values
 * to newInstance. A fresh view model is returned per call, while whether its dependencies are
 * shared between view models depends on how each provider is scoped.
 */
package ru.welvetec.android.ui.group;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ConnectivityMonitor;
import ru.welvetec.core.data.GroupRepository;
import ru.welvetec.core.data.MediaRepository;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.network.api.UsersApi;
import ru.welvetec.core.network.socket.WelveTecSocket;

public final class GroupViewModel_Factory implements Factory<GroupViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<GroupRepository> groupsProvider;

  private final Provider<MediaRepository> mediaProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<UsersApi> usersApiProvider;

  private final Provider<WelveTecSocket> socketProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  public GroupViewModel_Factory(Provider<Context> contextProvider,
      Provider<GroupRepository> groupsProvider, Provider<MediaRepository> mediaProvider,
      Provider<SessionRepository> sessionProvider, Provider<UsersApi> usersApiProvider,
      Provider<WelveTecSocket> socketProvider, Provider<ConnectivityMonitor> connectivityProvider) {
    this.contextProvider = contextProvider;
    this.groupsProvider = groupsProvider;
    this.mediaProvider = mediaProvider;
    this.sessionProvider = sessionProvider;
    this.usersApiProvider = usersApiProvider;
    this.socketProvider = socketProvider;
    this.connectivityProvider = connectivityProvider;
  }

  @Override
  public GroupViewModel get() {
    // The seven get() calls run left to right, so if one provider throws, the providers after it
    // are never asked and no view model is built.
    return newInstance(contextProvider.get(), groupsProvider.get(), mediaProvider.get(), sessionProvider.get(), usersApiProvider.get(), socketProvider.get(), connectivityProvider.get());
  }

  public static GroupViewModel_Factory create(Provider<Context> contextProvider,
      Provider<GroupRepository> groupsProvider, Provider<MediaRepository> mediaProvider,
      Provider<SessionRepository> sessionProvider, Provider<UsersApi> usersApiProvider,
      Provider<WelveTecSocket> socketProvider, Provider<ConnectivityMonitor> connectivityProvider) {
    // Static entry point taking the same seven providers in the same order; it adds no checks
    // beyond the constructor.
    return new GroupViewModel_Factory(contextProvider, groupsProvider, mediaProvider, sessionProvider, usersApiProvider, socketProvider, connectivityProvider);
  }

  /**
   * Lets callers that already hold all seven dependencies build the view model without providers.
   */
  public static GroupViewModel newInstance(Context context, GroupRepository groups,
      MediaRepository media, SessionRepository session, UsersApi usersApi, WelveTecSocket socket,
      ConnectivityMonitor connectivity) {
    return new GroupViewModel(context, groups, media, session, usersApi, socket, connectivity);
  }
}
