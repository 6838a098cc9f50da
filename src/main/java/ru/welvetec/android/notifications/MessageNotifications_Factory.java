/*
 * Builds MessageNotifications objects from ten dependencies: an Android Context plus realtime,
 * session, chat, message, read-state, user and settings sources. The constructor, or the
 * equivalent static create, stores one provider per dependency. get then asks every provider for a
 * value in constructor-parameter order and passes the values to newInstance, which calls the
 * MessageNotifications constructor. Each provider decides whether repeated get calls receive
 * shared or fresh dependencies; this class does not.
 */
package ru.welvetec.android.notifications;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.MessageRepository;
import ru.welvetec.core.data.RealtimeCoordinator;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.data.SettingsRepository;
import ru.welvetec.core.database.ChatDao;
import ru.welvetec.core.database.MessageDao;
import ru.welvetec.core.database.ReadStateDao;
import ru.welvetec.core.database.UserDao;

/**
 * Keeps no state besides the ten providers, so one factory can serve any number of get calls.
 */
public final class MessageNotifications_Factory implements Factory<MessageNotifications> {
  private final Provider<Context> contextProvider;

  private final Provider<RealtimeCoordinator> realtimeProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<ChatRepository> chatsProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ReadStateDao> readDaoProvider;

  /**
   * Yields a UserDao, not a repository, despite the plural name.
   */
  private final Provider<UserDao> usersProvider;

  /**
   * Yields a MessageRepository; unlike the provider with the same name in
   * MessageNotificationReceiver_MembersInjector, it never supplies MessageNotifications.
   */
  private final Provider<MessageRepository> messagesProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public MessageNotifications_Factory(Provider<Context> contextProvider,
      Provider<RealtimeCoordinator> realtimeProvider, Provider<SessionRepository> sessionProvider,
      Provider<ChatRepository> chatsProvider, Provider<ChatDao> chatDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<ReadStateDao> readDaoProvider,
      Provider<UserDao> usersProvider, Provider<MessageRepository> messagesProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.contextProvider = contextProvider;
    this.realtimeProvider = realtimeProvider;
    this.sessionProvider = sessionProvider;
    this.chatsProvider = chatsProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.readDaoProvider = readDaoProvider;
    this.usersProvider = usersProvider;
    this.messagesProvider = messagesProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public MessageNotifications get() {
    // Calls each provider exactly once per get; if any provider throws, the build stops there and
    // no MessageNotifications is returned.
    return newInstance(contextProvider.get(), realtimeProvider.get(), sessionProvider.get(), chatsProvider.get(), chatDaoProvider.get(), messageDaoProvider.get(), readDaoProvider.get(), usersProvider.get(), messagesProvider.get(), settingsProvider.get());
  }

  /**
   * Same as the constructor; it adds no caching.
   */
  public static MessageNotifications_Factory create(Provider<Context> contextProvider,
      Provider<RealtimeCoordinator> realtimeProvider, Provider<SessionRepository> sessionProvider,
      Provider<ChatRepository> chatsProvider, Provider<ChatDao> chatDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<ReadStateDao> readDaoProvider,
      Provider<UserDao> usersProvider, Provider<MessageRepository> messagesProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new MessageNotifications_Factory(contextProvider, realtimeProvider, sessionProvider, chatsProvider, chatDaoProvider, messageDaoProvider, readDaoProvider, usersProvider, messagesProvider, settingsProvider);
  }

  /**
   * Bypasses providers entirely, for callers that already hold all ten values; the arguments must
   * follow the constructor's order.
   */
  public static MessageNotifications newInstance(Context context, RealtimeCoordinator realtime,
      SessionRepository session, ChatRepository chats, ChatDao chatDao, MessageDao messageDao,
      ReadStateDao readDao, UserDao users, MessageRepository messages, SettingsRepository settings) {
    return new MessageNotifications(context, realtime, session, chats, chatDao, messageDao, readDao, users, messages, settings);
  }
}
