/*
 * Fills the voice field of an already existing VoiceSessionService with a VoiceSession taken from
 * the held provider. It is for objects whose constructor this injector does not call.
 */
package ru.welvetec.android.ui.voice;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class VoiceSessionService_MembersInjector implements MembersInjector<VoiceSessionService> {
  private final Provider<VoiceSession> voiceProvider;

  public VoiceSessionService_MembersInjector(Provider<VoiceSession> voiceProvider) {
    this.voiceProvider = voiceProvider;
  }

  public static MembersInjector<VoiceSessionService> create(Provider<VoiceSession> voiceProvider) {
    return new VoiceSessionService_MembersInjector(voiceProvider);
  }

  @Override
  public void injectMembers(VoiceSessionService instance) {
    injectVoice(instance, voiceProvider.get());
  }

  public static void injectVoice(VoiceSessionService instance, VoiceSession voice) {
    // Writes the field directly, so voice must not be private and must stay visible from this
    // package.
    instance.voice = voice;
  }
}
