/*
 * Filters socket events to the signed-in account and routes them into the call session, while an
 * empty sync only ends a call still ringing as incoming.
 */
package ru.welvetec.android.ui.call

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.welvetec.core.network.socket.SocketEvent

internal class DirectCallSessionEventCollector(
    private val call: DirectCallSession,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Every event is dropped while no self id is known.
        val id = call.session.selfId ?: return
        if (value.accountId != id) return
        val payload = value.payload as? JsonObject
        if (value.name == "call:sync:empty") {
            if (call._state.value?.phase == CallPhase.Incoming) call.finish()
        } else if (payload != null) call.handle(value.name, payload, id)
    }
}
