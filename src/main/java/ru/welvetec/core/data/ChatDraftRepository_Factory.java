/*
 * Builds a ChatDraftRepository from a Context, the messages API, the session repository, a
 * connectivity monitor and the socket. The constructor or create stores one provider for each.
 * get() resolves all five in that order and passes them to newInstance, which calls the
 * ChatDraftRepository constructor. The result is a new repository per get() call.
 */
package ru.welvetec.core.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.network.api.MessagesApi;
import ru.welvetec.core.network.socket.WelveTecSocket;

public final class ChatDraftRepository_Factory implements Factory<ChatDraftRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<MessagesApi> apiProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  private final Provider<WelveTecSocket> socketProvider;

  public ChatDraftRepository_Factory(Provider<Context> contextProvider,
      Provider<MessagesApi> apiProvider, Provider<SessionRepository> sessionProvider,
      Provider<ConnectivityMonitor> connectivityProvider,
      Provider<WelveTecSocket> socketProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
    this.connectivityProvider = connectivityProvider;
    this.socketProvider = socketProvider;
  }

  @Override
  public ChatDraftRepository get() {
    // Providers are invoked left to right. If, for example, the session provider throws, the
    // connectivity and socket providers are never asked and no repository is built.
    return newInstance(contextProvider.get(), apiProvider.get(), sessionProvider.get(), connectivityProvider.get(), socketProvider.get());
  }

  public static ChatDraftRepository_Factory create(Provider<Context> contextProvider,
      Provider<MessagesApi> apiProvider, Provider<SessionRepository> sessionProvider,
      Provider<ConnectivityMonitor> connectivityProvider,
      Provider<WelveTecSocket> socketProvider) {
    return new ChatDraftRepository_Factory(contextProvider, apiProvider, sessionProvider, connectivityProvider, socketProvider);
  }

  /**
   * Use this when all five instances are already built; the argument order is the repository
   * constructor's order.
   */
  public static ChatDraftRepository newInstance(Context context, MessagesApi api,
      SessionRepository session, ConnectivityMonitor connectivity, WelveTecSocket socket) {
    return new ChatDraftRepository(context, api, session, connectivity, socket);
  }
}
