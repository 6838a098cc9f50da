/*
 * Leaves the session for audio focus, but only in its current generation.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.releaseAudioFocus(session: VoiceSession, generation: Long) {
    if (session.current(generation)) session.leave("@voice-audio-focus")
}
