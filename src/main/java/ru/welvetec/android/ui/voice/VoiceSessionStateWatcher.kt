/*
 * Reacts to socket state changes only while the session has an owner. Connected during
 * reconnecting triggers recovery, and any non-Connected state marks the session disconnected.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.network.socket.SocketState

internal class VoiceSessionStateWatcher(private val session: VoiceSession) :
    FlowCollector<SocketState> {
    override suspend fun emit(value: SocketState) {
        if (session.owner != null) {
            // Connected while not reconnecting does nothing, so repeated Connected emissions do
            // not rerun recovery.
            if (value == SocketState.Connected && session._state.value.reconnecting) {
                session.recover()
            } else if (value != SocketState.Connected) {
                session.disconnected()
            }
        }
    }
}
