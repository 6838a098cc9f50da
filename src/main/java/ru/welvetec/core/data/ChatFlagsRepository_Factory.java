/*
 * Creates a ChatFlagsRepository from the users and chats APIs, the chat DAO and the session
 * repository. get() resolves the four stored providers in that order and hands the results to
 * newInstance, producing a new repository on each call.
 */
package ru.welvetec.core.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.database.ChatDao;
import ru.welvetec.core.network.api.ChatsApi;
import ru.welvetec.core.network.api.UsersApi;

public final class ChatFlagsRepository_Factory implements Factory<ChatFlagsRepository> {
  private final Provider<UsersApi> usersApiProvider;

  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<SessionRepository> sessionProvider;

  public ChatFlagsRepository_Factory(Provider<UsersApi> usersApiProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<ChatDao> chatDaoProvider,
      Provider<SessionRepository> sessionProvider) {
    // The fields are final, so a factory always resolves through the providers it was built with.
    this.usersApiProvider = usersApiProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public ChatFlagsRepository get() {
    // Nothing is cached here: every get() asks each provider again, so any sharing of instances
    // comes from how those providers are bound.
    return newInstance(usersApiProvider.get(), chatsApiProvider.get(), chatDaoProvider.get(), sessionProvider.get());
  }

  public static ChatFlagsRepository_Factory create(Provider<UsersApi> usersApiProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<ChatDao> chatDaoProvider,
      Provider<SessionRepository> sessionProvider) {
    return new ChatFlagsRepository_Factory(usersApiProvider, chatsApiProvider, chatDaoProvider, sessionProvider);
  }

  /**
   * Takes ready instances in the constructor's order, for callers that bypass the providers.
   */
  public static ChatFlagsRepository newInstance(UsersApi usersApi, ChatsApi chatsApi,
      ChatDao chatDao, SessionRepository session) {
    return new ChatFlagsRepository(usersApi, chatsApi, chatDao, session);
  }
}
