/*
 * Assembles a ChatRepository from ten dependencies: the chats API, four DAOs, the flags
 * repository, the socket, the session repository, the database and the connectivity monitor. The
 * constructor or create stores one provider per dependency. get() resolves them left to right and
 * passes the results to newInstance, which calls the ChatRepository constructor. Each get() yields
 * a new repository, and this object caches nothing.
 */
package ru.welvetec.core.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.database.ChatDao;
import ru.welvetec.core.database.MessageDao;
import ru.welvetec.core.database.WelveTecDatabase;
import ru.welvetec.core.database.ReadStateDao;
import ru.welvetec.core.database.UserDao;
import ru.welvetec.core.network.api.ChatsApi;
import ru.welvetec.core.network.socket.WelveTecSocket;

public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ReadStateDao> readStateDaoProvider;

  /**
   * The flags repository's own constructor also takes a ChatDao and a SessionRepository. A single
   * get() here can therefore request each of those types twice, unless their bindings return
   * shared instances.
   */
  private final Provider<ChatFlagsRepository> flagsRepositoryProvider;

  private final Provider<WelveTecSocket> socketProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<WelveTecDatabase> databaseProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  public ChatRepository_Factory(Provider<ChatsApi> chatsApiProvider,
      Provider<ChatDao> chatDaoProvider, Provider<UserDao> userDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<ReadStateDao> readStateDaoProvider,
      Provider<ChatFlagsRepository> flagsRepositoryProvider,
      Provider<WelveTecSocket> socketProvider, Provider<SessionRepository> sessionProvider,
      Provider<WelveTecDatabase> databaseProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    this.chatsApiProvider = chatsApiProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.userDaoProvider = userDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.readStateDaoProvider = readStateDaoProvider;
    this.flagsRepositoryProvider = flagsRepositoryProvider;
    this.socketProvider = socketProvider;
    this.sessionProvider = sessionProvider;
    this.databaseProvider = databaseProvider;
    this.connectivityProvider = connectivityProvider;
  }

  @Override
  public ChatRepository get() {
    // Evaluation follows the parameter order, from the chats API first to the connectivity monitor
    // last. An exception from any provider stops the remaining ones, and no repository is created.
    return newInstance(chatsApiProvider.get(), chatDaoProvider.get(), userDaoProvider.get(), messageDaoProvider.get(), readStateDaoProvider.get(), flagsRepositoryProvider.get(), socketProvider.get(), sessionProvider.get(), databaseProvider.get(), connectivityProvider.get());
  }

  /**
   * Gives the same result as the constructor; the ten arguments must keep the constructor's order.
   */
  public static ChatRepository_Factory create(Provider<ChatsApi> chatsApiProvider,
      Provider<ChatDao> chatDaoProvider, Provider<UserDao> userDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<ReadStateDao> readStateDaoProvider,
      Provider<ChatFlagsRepository> flagsRepositoryProvider,
      Provider<WelveTecSocket> socketProvider, Provider<SessionRepository> sessionProvider,
      Provider<WelveTecDatabase> databaseProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    return new ChatRepository_Factory(chatsApiProvider, chatDaoProvider, userDaoProvider, messageDaoProvider, readStateDaoProvider, flagsRepositoryProvider, socketProvider, sessionProvider, databaseProvider, connectivityProvider);
  }

  /**
   * Both WelveTecDatabase and its DAOs are passed in. Order must match the constructor, and the
   * four DAO parameters differ only by type.
   */
  public static ChatRepository newInstance(ChatsApi chatsApi, ChatDao chatDao, UserDao userDao,
      MessageDao messageDao, ReadStateDao readStateDao, ChatFlagsRepository flagsRepository,
      WelveTecSocket socket, SessionRepository session, WelveTecDatabase database,
      ConnectivityMonitor connectivity) {
    // Only these ten positional arguments reach the constructor. Adding or removing a dependency
    // means updating the fields, the constructor, create, get() and this call together.
    return new ChatRepository(chatsApi, chatDao, userDao, messageDao, readStateDao, flagsRepository, socket, session, database, connectivity);
  }
}
