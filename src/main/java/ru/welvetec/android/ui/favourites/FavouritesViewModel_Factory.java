/*
 * Builds a FavouritesViewModel for the Dagger graph from two providers, one for chats and one for
 * the session. The providers are stored at construction, and each get() call reads both and passes
 * the results to newInstance, so every call returns a new view model.
 */
package ru.welvetec.android.ui.favourites;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.SessionRepository;

public final class FavouritesViewModel_Factory implements Factory<FavouritesViewModel> {
  private final Provider<ChatRepository> chatsProvider;

  private final Provider<SessionRepository> sessionProvider;

  public FavouritesViewModel_Factory(Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider) {
    this.chatsProvider = chatsProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public FavouritesViewModel get() {
    // Providers are resolved in constructor order, chats first and then session, so a failing
    // chats provider stops the call before the session is asked.
    return newInstance(chatsProvider.get(), sessionProvider.get());
  }

  public static FavouritesViewModel_Factory create(Provider<ChatRepository> chatsProvider,
      Provider<SessionRepository> sessionProvider) {
    return new FavouritesViewModel_Factory(chatsProvider, sessionProvider);
  }

  public static FavouritesViewModel newInstance(ChatRepository chats, SessionRepository session) {
    return new FavouritesViewModel(chats, session);
  }
}
