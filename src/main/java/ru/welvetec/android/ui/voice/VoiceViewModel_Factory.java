/*
 * Creates a VoiceViewModel around a VoiceSession taken from the held provider on each get() call.
 * newInstance lets a caller pass an existing VoiceSession instead.
 */
package ru.welvetec.android.ui.voice;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceViewModel_Factory implements Factory<VoiceViewModel> {
  private final Provider<VoiceSession> voiceProvider;

  public VoiceViewModel_Factory(Provider<VoiceSession> voiceProvider) {
    this.voiceProvider = voiceProvider;
  }

  @Override
  public VoiceViewModel get() {
    // A VoiceSession is requested on every call; whether it is shared depends on how that provider
    // is bound.
    return newInstance(voiceProvider.get());
  }

  public static VoiceViewModel_Factory create(Provider<VoiceSession> voiceProvider) {
    return new VoiceViewModel_Factory(voiceProvider);
  }

  public static VoiceViewModel newInstance(VoiceSession voice) {
    return new VoiceViewModel(voice);
  }
}
