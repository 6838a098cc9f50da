/*
 * Builds NotesViewModel objects for Dagger from the chat, message and session repositories and a
 * ConnectivityMonitor. Each get() asks the four providers in turn and hands the values to
 * newInstance, which calls the NotesViewModel constructor. create builds the factory from the same
 * four providers.
 */
package ru.welvetec.android.ui.notes;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.ConnectivityMonitor;
import ru.welvetec.core.data.MessageRepository;
import ru.welvetec.core.data.SessionRepository;

public final class NotesViewModel_Factory implements Factory<NotesViewModel> {
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<ConnectivityMonitor> connectivityProvider;

  public NotesViewModel_Factory(Provider<ChatRepository> chatsProvider,
      Provider<MessageRepository> messagesProvider, Provider<SessionRepository> sessionProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    this.chatsProvider = chatsProvider;
    this.messagesProvider = messagesProvider;
    this.sessionProvider = sessionProvider;
    this.connectivityProvider = connectivityProvider;
  }

  @Override
  public NotesViewModel get() {
    // The order must match the constructor: chats, messages, session, connectivity. If one
    // provider throws, the providers after it are not asked and no view model is made.
    return newInstance(chatsProvider.get(), messagesProvider.get(), sessionProvider.get(), connectivityProvider.get());
  }

  public static NotesViewModel_Factory create(Provider<ChatRepository> chatsProvider,
      Provider<MessageRepository> messagesProvider, Provider<SessionRepository> sessionProvider,
      Provider<ConnectivityMonitor> connectivityProvider) {
    return new NotesViewModel_Factory(chatsProvider, messagesProvider, sessionProvider, connectivityProvider);
  }

  public static NotesViewModel newInstance(ChatRepository chats, MessageRepository messages,
      SessionRepository session, ConnectivityMonitor connectivity) {
    // Nothing is cached here, so every call makes a new NotesViewModel.
    return new NotesViewModel(chats, messages, session, connectivity);
  }
}
