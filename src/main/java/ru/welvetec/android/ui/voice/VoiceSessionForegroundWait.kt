/*
 * Suspends the caller until the session's foregroundReady signal completes.
 */
package ru.welvetec.android.ui.voice

internal class VoiceSessionForegroundWait(private val session: VoiceSession) {
    suspend fun execute() {
        session.foregroundReady.await()
    }
}
