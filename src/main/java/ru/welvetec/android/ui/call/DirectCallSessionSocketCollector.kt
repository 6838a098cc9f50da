/*
 * Reacts to socket state changes. On connect it requests a call sync, and it resumes an owned call
 * if a drop was seen earlier. Any other state while an owned call exists resets share state, marks
 * the call reconnecting and arms a timeout.
 */
package ru.welvetec.android.ui.call

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.buildJsonObject
import ru.welvetec.android.R
import ru.welvetec.core.network.socket.SocketState

internal class DirectCallSessionSocketCollector(
    private val call: DirectCallSession,
) : FlowCollector<SocketState> {
    override suspend fun emit(value: SocketState) {
        if (value == SocketState.Connected) {
            call.socket.emit("call:sync:request", buildJsonObject {})
            if (call.reconnecting && call.ownsCall && call._state.value != null) {
                call.resumeCall()
            }
        } else if (call.ownsCall && call._state.value != null) {
            call.shareRevision = -1L
            call.updateRemoteVideo(null)
            call.reconnecting = true
            // The timeout is keyed by the session key and lasts 25 seconds.
            call.armTimeout(call.key, 25000, R.string.call_connection_lost)
        }
    }
}
