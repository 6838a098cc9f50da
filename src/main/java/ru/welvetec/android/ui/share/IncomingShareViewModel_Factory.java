/*
 * Builds IncomingShareViewModel instances for Dagger. The constructor keeps five providers, and
 * each get call resolves them all and passes the values to newInstance, which calls the
 * IncomingShareViewModel constructor. create wraps the constructor, and newInstance accepts ready
 * dependencies directly.
 */
package ru.welvetec.android.ui.share;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.MediaRepository;
import ru.welvetec.core.data.MessageRepository;
import ru.welvetec.core.data.SessionRepository;

public final class IncomingShareViewModel_Factory implements Factory<IncomingShareViewModel> {
  /**
   * Providers are held unresolved until get is called.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<ChatRepository> chatsProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<MediaRepository> mediaProvider;

  public IncomingShareViewModel_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<ChatRepository> chatsProvider,
      Provider<MessageRepository> messagesProvider, Provider<MediaRepository> mediaProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.chatsProvider = chatsProvider;
    this.messagesProvider = messagesProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public IncomingShareViewModel get() {
    // Each call asks all five providers again, in constructor parameter order. Whether instances
    // are shared depends on binding scopes.
    return newInstance(contextProvider.get(), sessionProvider.get(), chatsProvider.get(), messagesProvider.get(), mediaProvider.get());
  }

  public static IncomingShareViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<ChatRepository> chatsProvider,
      Provider<MessageRepository> messagesProvider, Provider<MediaRepository> mediaProvider) {
    // No caching, so every create call returns a new factory.
    return new IncomingShareViewModel_Factory(contextProvider, sessionProvider, chatsProvider, messagesProvider, mediaProvider);
  }

  public static IncomingShareViewModel newInstance(Context context, SessionRepository session,
      ChatRepository chats, MessageRepository messages, MediaRepository media) {
    // Arguments are forwarded in order with no checks here.
    return new IncomingShareViewModel(context, session, chats, messages, media);
  }
}
