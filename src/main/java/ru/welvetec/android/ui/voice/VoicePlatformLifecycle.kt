package ru.welvetec.android.ui.voice

import org.webrtc.VideoCapturer

/**
 * True only for a granted result of a pending request whose session is still current; a null key
 * never matches.
 */
internal fun acceptsProjection(
  requested: VoiceSessionKey?,
  current: VoiceSessionKey?,
  pending: Boolean,
  granted: Boolean
): Boolean = granted && pending && requested != null && requested == current

/** Останавливает захват экрана и освобождает захватчик. */
internal fun disposeScreenCapturer(capturer: VideoCapturer?) {
  if (capturer == null) return
  try {
    capturer.stopCapture()
  } catch (_: Exception) {
    // Ошибка остановки игнорируется; dispose выполняется в finally.
  } finally {
    capturer.dispose()
  }
}

/** Выполняет действие только для текущей голосовой сессии. */
internal fun dispatchVoiceAction(
  action: String?,
  requested: VoiceSessionKey?,
  current: VoiceSessionKey?,
  mute: () -> Unit,
  leave: () -> Unit
): Boolean {
  // Stale or keyless actions are ignored and report false.
  if (requested == null || requested != current) return false
  return when (action) {
    "ru.welvetec.android.VOICE_MUTE" -> {
      mute()
      true
    }
    "ru.welvetec.android.VOICE_LEAVE" -> {
      leave()
      true
    }
    else -> false
  }
}
