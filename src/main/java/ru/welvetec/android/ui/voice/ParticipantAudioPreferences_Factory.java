/*
 * Builds a ParticipantAudioPreferences from an Android Context. get() pulls a Context from the
 * held provider and hands it to newInstance, so each get() call constructs a new object.
 */
package ru.welvetec.android.ui.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ParticipantAudioPreferences_Factory implements Factory<ParticipantAudioPreferences> {
  private final Provider<Context> contextProvider;

  public ParticipantAudioPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ParticipantAudioPreferences get() {
    // The provider is asked for a Context on every call, not once when the factory is built.
    return newInstance(contextProvider.get());
  }

  public static ParticipantAudioPreferences_Factory create(Provider<Context> contextProvider) {
    return new ParticipantAudioPreferences_Factory(contextProvider);
  }

  public static ParticipantAudioPreferences newInstance(Context context) {
    return new ParticipantAudioPreferences(context);
  }
}
