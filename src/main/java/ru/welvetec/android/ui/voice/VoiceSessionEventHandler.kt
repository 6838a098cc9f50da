/*
 * Routes socket events to the voice session, but only those for the owner's account that arrive
 * while the epoch is current. A move event rejoins the target channel. A visual-sync event
 * rebuilds participants' video flags from snapshots. Any other event for the active channel goes
 * to the session's handler. Exceptions from that handler become a voice-media error in state,
 * while cancellation still propagates.
 */
package ru.welvetec.android.ui.voice

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.welvetec.core.model.Channel
import ru.welvetec.core.network.socket.SocketEvent

internal class VoiceSessionEventHandler(private val session: VoiceSession) :
    FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        val payload = event.payload as? JsonObject ?: return
        // Events are ignored when there is no owner, when they belong to another account, or when
        // they arrive after the epoch has changed.
        if (session.owner == null || event.accountId != session.owner || !session.current(
                session.epoch
            )
        ) {
            return
        }
        if (event.name == "voice:moved") {
            val active = session._state.value
            val targetChat = payload.text("chatId") ?: return
            val target = payload.text("toChannelId") ?: return
            val resume = payload.text("resumeKey") ?: return
            // A missing chatId, toChannelId or resumeKey has already ended handling. The rejoin
            // happens only when the move starts from the active chat and channel, and a blank
            // target id is skipped.
            if (targetChat == active.chatId && payload.text(
                    "fromChannelId"
                ) == active.channel?.id && target.isNotBlank()
            ) {
                session.join(targetChat, Channel(target, payload.text("channelName").orEmpty()), resume)
            }
            return
        }
        if (event.name == "voice:visual-sync") {
            val channel = session._state.value.channel?.id ?: return
            val states = payload["states"]
            // Snapshots for other channels are dropped. A missing or non-array states field gives
            // an empty list, which just clears every participant's video flag.
            val snapshots =
                (states as? JsonArray)?.filterIsInstance<JsonObject>()
                    ?.filter { it.text("channelId") == channel } ?: emptyList()
            // Reset each participant before replaying the synced visual states.
            session._state.update { state ->
                state.copy(
                    participants = snapshots.fold(state.participants.map { it.copy(videoOn = false) }) { current, data ->
                        voiceRosterEvent(current, "voice:visual-state", data)
                    })
            }
            return
        }
        // An event without channelId yields null, which matches only when no channel is active.
        val channel = payload.text(
            "channelId"
        )
        if (channel != session._state.value.channel?.id) return
        try {
            session.handle(event.name, payload, session.epoch)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            session._state.update {
                it.copy(
                    error = "@voice-media"
                )
            }
        }
    }
}
