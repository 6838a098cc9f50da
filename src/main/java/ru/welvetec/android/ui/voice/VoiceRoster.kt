/*
 * Keeps the voice participant list in step with server events and refetched channel records, while
 * the local session keeps authority over its own mute flags. Events are folded in one at a time. A
 * refreshed channel record is merged with the activity already known, and our own entry is then
 * forced to the local mute state. Each function builds new lists and states with map and copy and
 * returns them, leaving its inputs as they were.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant

/**
 * A roster event rebuilds the list in the server's order, and music events touch every
 * participant. Any other event changes at most the one participant whose userId matches. Unknown
 * events return the list with the same content.
 */
fun voiceRosterEvent(
    participants: List<ChannelParticipant>,
    event: String,
    payload: JsonObject,
): List<ChannelParticipant> = when (event) {
    "voice:roster" -> {
        // A payload without a participants array keeps the current list instead of clearing it.
        val roster = payload["participants"] as? JsonArray ?: return participants
        val current = participants.associateBy { it.userId }
        // If the roster lists one userId twice, only the first entry is kept.
        roster
            .mapNotNull { value ->
                val source = value as? JsonObject ?: return@mapNotNull null
                val userId = source.text("userId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Starting from the existing entry keeps watching and listeningMusic, which a
                // roster never sets. Users not seen before start from ChannelParticipant defaults.
                val old = current[userId] ?: ChannelParticipant(userId)
                old.copy(
                    // Only treat a field as authoritative when it is actually present.
                    forceMuted = source.bool("forceMuted") ?: old.forceMuted,
                    muted = source.bool("muted") ?: old.muted,
                    screenShare = source.bool("screenShare") ?: old.screenShare,
                    videoOn = source.bool("videoOn") ?: old.videoOn,
                    deafened = source.bool("deafened") ?: old.deafened,
                    canBeMoved = source.bool("canBeMoved") ?: old.canBeMoved,
                )
            }
            .distinctBy { it.userId }
    }

    "voice-music:state", "voice-music:stop" -> {
        // A stop clears listeningMusic for everyone. A state event marks exactly the listed ids:
        // listenerIds [a] with participants a and b sets a to true and b to false.
        val listeners = if (event == "voice-music:stop") {
            emptySet()
        } else {
            (payload["listenerIds"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .toSet()
        }
        participants.map { it.copy(listeningMusic = it.userId in listeners) }
    }

    else -> {
        // Without a userId the event has no target, so the list is returned as it is.
        val userId = payload.text("userId") ?: return participants
        participants.map { participant ->
            if (participant.userId != userId) return@map participant
            // The visual-state event updates the same four flags as voice:state, and forceMuted is
            // never changed here.
            when (event) {
                "voice:state", "voice:visual-state" -> participant.copy(
                    muted = payload.bool("muted") ?: participant.muted,
                    screenShare = payload.bool("screenShare") ?: participant.screenShare,
                    videoOn = payload.bool("videoOn") ?: participant.videoOn,
                    deafened = payload.bool("deafened") ?: participant.deafened,
                )

                "watch:presence" -> participant.copy(
                    watching = payload.bool("watching") ?: participant.watching,
                )

                else -> participant
            }
        }
    }
}

/**
 * Carries over activity state from the previous roster into a fresh channel
 * snapshot, and appends our own previous entry when the snapshot lacks it.
 */
fun preserveVoiceActivity(
    fresh: List<ChannelParticipant>,
    previous: List<ChannelParticipant>,
    activeSelfId: String? = null,
): List<ChannelParticipant> {
    // Activity flags come from the previous entry with the same userId, while forceMuted and every
    // other field follow the fresh snapshot.
    val preserved = fresh.map { participant ->
        previous.firstOrNull { it.userId == participant.userId }?.let { old ->
            participant.copy(
                muted = old.muted,
                screenShare = old.screenShare,
                videoOn = old.videoOn,
                watching = old.watching,
                listeningMusic = old.listeningMusic,
                deafened = old.deafened,
                canBeMoved = old.canBeMoved,
            )
        } ?: participant
    }
    // Our old entry is appended only when it existed before and the fresh snapshot has dropped it,
    // so we stay in the list.
    val previousSelf = previous.firstOrNull { it.userId == activeSelfId }
    return if (previousSelf == null || preserved.any { it.userId == previousSelf.userId }) preserved
    else preserved + previousSelf
}

/**
 * Absent, null or non-boolean values give null, which callers read as keep the old value.
 */
private fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

/**
 * Applies the local mute state to our own roster entry, adding the entry
 * when it is missing.
 */
fun overlaySelfVoice(
    roster: List<ChannelParticipant>,
    selfId: String?,
    muted: Boolean,
    forceMuted: Boolean,
): List<ChannelParticipant> {
    // Without a self id there is no entry to overlay.
    val id = selfId ?: return roster
    val self = (roster.firstOrNull { it.userId == id } ?: ChannelParticipant(id))
        .copy(muted = muted, forceMuted = forceMuted)
    // Replacing the entry in place keeps our position, and a missing entry goes at the end.
    return if (roster.any { it.userId == id }) roster.map { if (it.userId == id) self else it } else roster + self
}

/**
 * Only the session's own channel, and only while joined or joining, shows visibleParticipants; any
 * other channel keeps its fetched list.
 */
fun liveVoiceChannel(channel: Channel, state: VoiceUiState): Channel =
    if (state.channel?.id == channel.id && (state.joined || state.joining))
        channel.copy(participants = state.visibleParticipants)
    else
        channel

/**
 * Applies a freshly fetched channel record to the voice session while keeping
 * the activity state already known for its participants.
 */
fun refreshVoiceChannel(state: VoiceUiState, channel: Channel): VoiceUiState {
    val self = channel.participants.firstOrNull { it.userId == state.selfId }
    // Keep the session's forced-mute flag when we are not in the channel record.
    val forceMuted = self?.forceMuted ?: state.forceMuted
    // Mute only builds up here and is never lifted. For example, muted false, forceMuted false and
    // canSpeak false give true.
    val muted = state.muted || forceMuted || !channel.canSpeak
    // Our previous entry is carried over only while joined or joining, so after leaving no stale
    // self entry is put back.
    return state.copy(
        channel = channel,
        muted = muted,
        forceMuted = forceMuted,
        participants = preserveVoiceActivity(
            channel.participants,
            state.participants,
            activeSelfId = state.selfId.takeIf { state.joined || state.joining },
        ),
    )
}
