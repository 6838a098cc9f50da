/*
 * Assembles a VoiceSession from eight dependencies. The constructor or create stores one provider
 * per dependency. get() resolves seven of them and passes them, together with the
 * DirectCallSession provider itself, to newInstance, which calls the VoiceSession constructor. The
 * DirectCallSession provider is handed over unresolved, so building a VoiceSession does not by
 * itself request a DirectCallSession. Each get() call produces a new VoiceSession.
 */
package ru.welvetec.android.ui.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.android.ui.call.CommunicationRouting;
import ru.welvetec.android.ui.call.DirectCallSession;
import ru.welvetec.core.data.MusicRepository;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.network.socket.WelveTecSocket;

public final class VoiceSession_Factory implements Factory<VoiceSession> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<WelveTecSocket> socketProvider;

  /**
   * Unlike the other fields, this provider is not resolved in get(); VoiceSession receives the
   * provider object itself.
   */
  private final Provider<DirectCallSession> directCallProvider;

  private final Provider<Retrofit> retrofitProvider;

  private final Provider<MusicRepository> musicRepositoryProvider;

  private final Provider<ParticipantAudioPreferences> participantAudioProvider;

  private final Provider<CommunicationRouting> routingProvider;

  public VoiceSession_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<WelveTecSocket> socketProvider,
      Provider<DirectCallSession> directCallProvider, Provider<Retrofit> retrofitProvider,
      Provider<MusicRepository> musicRepositoryProvider,
      Provider<ParticipantAudioPreferences> participantAudioProvider,
      Provider<CommunicationRouting> routingProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.socketProvider = socketProvider;
    this.directCallProvider = directCallProvider;
    this.retrofitProvider = retrofitProvider;
    this.musicRepositoryProvider = musicRepositoryProvider;
    this.participantAudioProvider = participantAudioProvider;
    this.routingProvider = routingProvider;
  }

  @Override
  public VoiceSession get() {
    // Arguments are evaluated left to right, so the Context is obtained first and the
    // CommunicationRouting last. If any provider throws, the later ones are not called and no
    // VoiceSession is built. directCallProvider gets no get() call here because newInstance takes
    // a javax.inject.Provider.
    return newInstance(contextProvider.get(), sessionProvider.get(), socketProvider.get(), directCallProvider, retrofitProvider.get(), musicRepositoryProvider.get(), participantAudioProvider.get(), routingProvider.get());
  }

  /**
   * Gives the same result as calling the constructor, with the arguments in the same order.
   */
  public static VoiceSession_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<WelveTecSocket> socketProvider,
      Provider<DirectCallSession> directCallProvider, Provider<Retrofit> retrofitProvider,
      Provider<MusicRepository> musicRepositoryProvider,
      Provider<ParticipantAudioPreferences> participantAudioProvider,
      Provider<CommunicationRouting> routingProvider) {
    return new VoiceSession_Factory(contextProvider, sessionProvider, socketProvider, directCallProvider, retrofitProvider, musicRepositoryProvider, participantAudioProvider, routingProvider);
  }

  /**
   * Constructs a VoiceSession from ready instances, outside the provider path. The
   * DirectCallSession argument is still a provider, so callers must supply a provider rather than
   * an instance.
   */
  public static VoiceSession newInstance(Context context, SessionRepository session,
      WelveTecSocket socket, javax.inject.Provider<DirectCallSession> directCallProvider,
      Retrofit retrofit, MusicRepository musicRepository,
      ParticipantAudioPreferences participantAudioPreferences, CommunicationRouting routing) {
    return new VoiceSession(context, session, socket, directCallProvider, retrofit, musicRepository, participantAudioPreferences, routing);
  }
}
