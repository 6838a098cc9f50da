/*
 * Creates a GroupRepository from the chats and invites APIs, a ChatRepository, a MessageRepository
 * and the session repository. Each dependency is held as a provider. get() resolves all five in
 * argument order and forwards them to newInstance, which calls the GroupRepository constructor and
 * yields a new repository per call.
 */
package ru.welvetec.core.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.network.api.ChatsApi;
import ru.welvetec.core.network.api.InvitesApi;

public final class GroupRepository_Factory implements Factory<GroupRepository> {
  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<InvitesApi> invitesApiProvider;

  /**
   * When this provider creates a ChatRepository, it brings in that repository's own ten
   * dependencies.
   */
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<SessionRepository> sessionProvider;

  public GroupRepository_Factory(Provider<ChatsApi> chatsApiProvider,
      Provider<InvitesApi> invitesApiProvider, Provider<ChatRepository> chatsProvider,
      Provider<MessageRepository> messagesProvider, Provider<SessionRepository> sessionProvider) {
    this.chatsApiProvider = chatsApiProvider;
    this.invitesApiProvider = invitesApiProvider;
    this.chatsProvider = chatsProvider;
    this.messagesProvider = messagesProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public GroupRepository get() {
    // Java evaluates these calls left to right, so the ChatRepository is obtained before the
    // MessageRepository. A failure in either leaves the session provider untouched.
    return newInstance(chatsApiProvider.get(), invitesApiProvider.get(), chatsProvider.get(), messagesProvider.get(), sessionProvider.get());
  }

  public static GroupRepository_Factory create(Provider<ChatsApi> chatsApiProvider,
      Provider<InvitesApi> invitesApiProvider, Provider<ChatRepository> chatsProvider,
      Provider<MessageRepository> messagesProvider, Provider<SessionRepository> sessionProvider) {
    return new GroupRepository_Factory(chatsApiProvider, invitesApiProvider, chatsProvider, messagesProvider, sessionProvider);
  }

  /**
   * For callers that hold built instances; the arguments follow the constructor's order.
   */
  public static GroupRepository newInstance(ChatsApi chatsApi, InvitesApi invitesApi,
      ChatRepository chats, MessageRepository messages, SessionRepository session) {
    return new GroupRepository(chatsApi, invitesApi, chats, messages, session);
  }
}
