/*
 * Declares one method that fills in a MusicPlaybackService's injected fields.
 */
package ru.welvetec.android.ui.music;

public interface MusicPlaybackService_GeneratedInjector {
  void injectMusicPlaybackService(MusicPlaybackService musicPlaybackService);
}
