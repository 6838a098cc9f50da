/*
 * Applies socket events for the owning account to the channel list in local state. An events
 * collector, it does nothing unless channels are open and the model is current. An event naming
 * another chat is ignored, and one with no chatId is accepted. A channels:update event reloads the
 * channels, and voice:visual-sync rebuilds every channel's video flags. The other listed voice and
 * watch events update the participants of a single known channel through voiceRosterEvent.
 */
package ru.welvetec.android.ui.group

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.welvetec.android.ui.voice.voiceRosterEvent
import ru.welvetec.core.network.socket.SocketEvent

internal class GroupSocketEventCollector(
  private val model: GroupViewModel,
) : FlowCollector<SocketEvent> {
  override suspend fun emit(value: SocketEvent) {
                if (!model.channelsOpened || !model.isCurrent || value.accountId != model.owner) return
                val payload = value.payload as? JsonObject ?: return
                // An event with no chatId field gets past this check and is handled as belonging
                // to this chat.
                val group = (payload["chatId"] as? JsonPrimitive)?.contentOrNull; if (group != null && group != model.chatId.value) return
                // A reload happens only when the event's chatId matches the current chat. The
                // event is consumed either way.
                if (value.name == "channels:update") { if (group == model.chatId.value) model.loadChannels(); return }
                if (value.name == "voice:visual-sync") {
                    val snapshots = (payload["states"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                    // Every participant's visual flags (screen share, camera) are cleared first,
                    // then each snapshot for that channel is reapplied, so channels missing from
                    // states end up with no video.
                    model.local.value = model.local.value.copy(channels = model.local.value.channels.map { channel ->
                        snapshots.filter { (it["channelId"] as? JsonPrimitive)?.contentOrNull == channel.id }.fold(
                            channel.participants.map { it.copy(screenShare = false, videoOn = false) }
                        ) { participants, snapshot -> voiceRosterEvent(participants, "voice:visual-state", snapshot) }.let { channel.copy(participants = it) }
                    })
                    return
                }
                // Events that carry no channelId, or name a channel not in the list, are dropped
                // without touching state.
                val channelId = (payload["channelId"] as? JsonPrimitive)?.contentOrNull ?: return
                if (model.local.value.channels.none { it.id == channelId }) return
                // Event names not listed here fall through and leave state unchanged.
                when (value.name) {
                    "voice:roster", "voice:state", "voice:visual-state", "voice-music:state", "voice-music:stop", "watch:presence" -> model.local.value = model.local.value.copy(channels = model.local.value.channels.map {
                        if (it.id != channelId) it
                        else it.copy(participants = voiceRosterEvent(it.participants, value.name, payload))
                    })
                }
            }
}
