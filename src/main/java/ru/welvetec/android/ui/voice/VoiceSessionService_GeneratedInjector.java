/*
 * Declares one hook that fills in the dependencies of a VoiceSessionService.
 */
package ru.welvetec.android.ui.voice;

public interface VoiceSessionService_GeneratedInjector {
  void injectVoiceSessionService(VoiceSessionService voiceSessionService);
}
