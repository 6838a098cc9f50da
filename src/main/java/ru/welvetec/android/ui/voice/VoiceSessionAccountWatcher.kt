/*
 * Leaves the voice session when the emitted account differs from the session owner or the session
 * generation no longer matches the account's recorded generation.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceSessionAccountWatcher(private val session: VoiceSession) :
    FlowCollector<String?> {
    override suspend fun emit(account: String?) {
        if (session.owner != null &&
            (account != session.owner ||
                session.session.generation != session.accountGeneration)
        ) {
            session.leave()
        }
    }
}
