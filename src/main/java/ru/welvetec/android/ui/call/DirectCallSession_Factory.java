/*
 * Builds DirectCallSession objects from seven dependencies: an Android Context, the session
 * repository, a WelveTecSocket, a VoiceSession, a Retrofit instance, a ParticipantAudioPreferences
 * and a CommunicationRouting. The constructor and the equivalent static create store one provider
 * per dependency. get asks each provider for a value in parameter order and passes the values to
 * newInstance, which calls the DirectCallSession constructor. DirectCallViewModel_Factory and
 * DirectCallService_MembersInjector both request this type from their own providers.
 */
package ru.welvetec.android.ui.call;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import retrofit2.Retrofit;

import ru.welvetec.android.ui.voice.ParticipantAudioPreferences;
import ru.welvetec.android.ui.voice.VoiceSession;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.network.socket.WelveTecSocket;

public final class DirectCallSession_Factory implements Factory<DirectCallSession> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<WelveTecSocket> socketProvider;

  private final Provider<VoiceSession> voiceProvider;

  /**
   * The Retrofit instance is passed through unchanged; nothing here builds services from it.
   */
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<ParticipantAudioPreferences> audioPreferencesProvider;

  /**
   * Needs a CommunicationRouting, which CommunicationRouting_Factory in this package builds from a
   * Context alone.
   */
  private final Provider<CommunicationRouting> routingProvider;

  public DirectCallSession_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<WelveTecSocket> socketProvider,
      Provider<VoiceSession> voiceProvider, Provider<Retrofit> retrofitProvider,
      Provider<ParticipantAudioPreferences> audioPreferencesProvider,
      Provider<CommunicationRouting> routingProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.socketProvider = socketProvider;
    this.voiceProvider = voiceProvider;
    this.retrofitProvider = retrofitProvider;
    this.audioPreferencesProvider = audioPreferencesProvider;
    this.routingProvider = routingProvider;
  }

  @Override
  public DirectCallSession get() {
    // Makes one call per provider per get; if any provider throws, no session is built and the
    // exception propagates.
    return newInstance(contextProvider.get(), sessionProvider.get(), socketProvider.get(), voiceProvider.get(), retrofitProvider.get(), audioPreferencesProvider.get(), routingProvider.get());
  }

  public static DirectCallSession_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider, Provider<WelveTecSocket> socketProvider,
      Provider<VoiceSession> voiceProvider, Provider<Retrofit> retrofitProvider,
      Provider<ParticipantAudioPreferences> audioPreferencesProvider,
      Provider<CommunicationRouting> routingProvider) {
    return new DirectCallSession_Factory(contextProvider, sessionProvider, socketProvider, voiceProvider, retrofitProvider, audioPreferencesProvider, routingProvider);
  }

  /**
   * For callers already holding all seven values; no providers are consulted.
   */
  public static DirectCallSession newInstance(Context context, SessionRepository session,
      WelveTecSocket socket, VoiceSession voice, Retrofit retrofit,
      ParticipantAudioPreferences audioPreferences, CommunicationRouting routing) {
    return new DirectCallSession(context, session, socket, voice, retrofit, audioPreferences, routing);
  }
}
