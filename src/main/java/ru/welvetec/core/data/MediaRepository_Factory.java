/*
 * Builds a MediaRepository from the media API, a MessageRepository and the session repository.
 * get() resolves the three stored providers in that order and hands them to newInstance, so each
 * call constructs a new repository.
 */
package ru.welvetec.core.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.network.api.MediaApi;

public final class MediaRepository_Factory implements Factory<MediaRepository> {
  private final Provider<MediaApi> mediaApiProvider;

  private final Provider<MessageRepository> messagesProvider;

  private final Provider<SessionRepository> sessionProvider;

  public MediaRepository_Factory(Provider<MediaApi> mediaApiProvider,
      Provider<MessageRepository> messagesProvider, Provider<SessionRepository> sessionProvider) {
    this.mediaApiProvider = mediaApiProvider;
    this.messagesProvider = messagesProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public MediaRepository get() {
    // The media API is fetched first. If its provider or the message repository provider throws,
    // the session provider is never reached.
    return newInstance(mediaApiProvider.get(), messagesProvider.get(), sessionProvider.get());
  }

  public static MediaRepository_Factory create(Provider<MediaApi> mediaApiProvider,
      Provider<MessageRepository> messagesProvider, Provider<SessionRepository> sessionProvider) {
    return new MediaRepository_Factory(mediaApiProvider, messagesProvider, sessionProvider);
  }

  public static MediaRepository newInstance(MediaApi mediaApi, MessageRepository messages,
      SessionRepository session) {
    return new MediaRepository(mediaApi, messages, session);
  }
}
