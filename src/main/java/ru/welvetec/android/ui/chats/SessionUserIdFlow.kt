/*
 * Turns session states into the signed-in user's id, and emits null for a null or non-signed-in
 * state.
 */
package ru.welvetec.android.ui.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.data.SessionState

private class SessionUserIdFlow(private val flow: Flow<SessionState?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect {
            collector.emit((it as? SessionState.SignedIn)?.user?.id)
        }
    }
}
