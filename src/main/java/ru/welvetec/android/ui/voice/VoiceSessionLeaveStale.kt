/*
 * Leaves the session when it has an owner but its epoch is no longer current.
 */
package ru.welvetec.android.ui.voice

internal class VoiceSessionLeaveStale(private val session: VoiceSession) {
    suspend fun execute() {
        if (session.owner != null && !session.current(session.epoch)) session.leave()
    }
}
