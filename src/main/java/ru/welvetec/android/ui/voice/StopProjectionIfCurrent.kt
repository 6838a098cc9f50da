/*
 * Stops screen sharing only if the key still matches and this capture is the session's active one.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.stopProjectionIfCurrent(
    session: VoiceSession,
    key: VoiceSessionKey,
    capture: RtcScreenCapture,
) {
    if (session.matches(key) && session.screenCapture === capture) {
        session.stopScreenShare()
    }
}
