/*
 * Parses and builds the JSON payloads of one-to-one call signaling: incoming calls, screen-share
 * snapshots, request results, SDP bodies and ICE candidates. Parsers return null or false rather
 * than throwing on missing, mistyped or out-of-range fields. Screen sharing takes two steps:
 * screenSnapshot picks this user's source, and screenTrack maps it to a received video track.
 */
package ru.welvetec.android.ui.call

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.welvetec.android.ui.voice.text

object DirectCallProtocol {
    /**
     * With sync set, the payload must still be ringing and uses callerId, memberIds and
     * callerName; otherwise it uses fromUserId, members and fromUsername. Members must be exactly
     * owner and peer, so group calls and calls from self give null; members [a, b, a] still pass
     * because duplicates collapse.
     */
    fun incoming(payload: JsonObject, owner: String, sync: Boolean): IncomingCall? {
        if (sync && text(payload, "status") != "ringing") return null
        val prefix = if (sync) "caller" else "from"
        val peerId = text(payload, if (sync) "callerId" else "fromUserId")?.takeIf(String::isNotBlank)
            ?.takeIf { it != owner }
            ?: return null
        val members = (payload[if (sync) "memberIds" else "members"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: emptyList()
        if (members.toSet() != setOf(owner, peerId)) return null
        val chatId = text(payload, "chatId")?.takeIf(String::isNotBlank) ?: return null
        return IncomingCall(
            chatId = chatId,
            peer = CallPeer(
                id = peerId,
                name = text(payload, "$prefix${if (sync) "Name" else "Username"}").orEmpty(),
                avatar = text(payload, "${prefix}Avatar"),
            ),
            video = (payload["video"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

    /**
     * chatId is put first, so a write block that puts chatId again replaces it.
     */
    fun fields(chatId: String, write: JsonObjectBuilder.() -> Unit = {}): JsonObject = buildJsonObject {
        put("chatId", chatId)
        write()
    }

    fun screenChannel(chatId: String) = "call:$chatId"

    // Принимается только неубывающий revision канала звонка.
    fun screenSnapshot(
        payload: JsonObject,
        chatId: String,
        userId: String,
        lastRevision: Long,
    ): CallScreenSnapshot? {
        val channelId = screenChannel(chatId)
        if (text(payload, "channelId") != channelId) return null
        // A revision equal to lastRevision is accepted again, while a missing or non-numeric
        // revision rejects the whole payload.
        val revision = (payload["revision"] as? JsonPrimitive)?.longOrNull
            ?.takeIf { it >= lastRevision }
            ?: return null
        val sources = (payload["sources"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?: return null
        // Источник фильтруется по каналу и участнику.
        val source = sources
            .firstOrNull { text(it, "ownerId") == userId && text(it, "channelId") == channelId }
            ?.let { value ->
                val sourceId = text(value, "sourceId")?.takeIf { it.length in 1..128 }
                // An empty or over-128-character sourceId drops the source, but the snapshot is
                // still returned with a null source.
                sourceId?.let { CallScreenSource(it, text(value, "streamId")?.takeIf { stream -> stream.length in 1..128 }) }
            }
        return CallScreenSnapshot(revision, source)
    }

    // Трек выбирается по streamId источника; без него — последний трек
    // с несколькими потоками либо единственный трек.
    fun <T> screenTrack(
        source: CallScreenSource?,
        tracks: Collection<CallVideoTrack<T>>,
    ): CallVideoTrack<T>? {
        source ?: return null
        source.streamId?.let { stream ->
            return tracks.lastOrNull { stream in it.streams }
        }
        // Tracks with streams [s1] and [s1, s2] give the second; a lone track is used only when no
        // track has several streams.
        return tracks.lastOrNull { it.streams.size > 1 } ?: tracks.singleOrNull()
    }

    fun succeeded(payload: JsonObject?) = (payload?.get("ok") as? JsonPrimitive)?.booleanOrNull == true

    fun error(payload: JsonObject?): String? {
        val value = payload?.get("error")
        return (value as? JsonObject)?.let { text(it, "message") }
            ?: payload?.let { text(it, "error") }
    }

    // Offer создаёт участник с лексикографически меньшим id.
    fun offersFirst(selfId: String, peerId: String) = selfId < peerId

    fun sessionDescription(payload: JsonObject, type: String): String? {
        // Takes an object whose type matches or a plain JSON string; blank bodies and those over
        // 131072 characters give null.
        val sdp = when (val value = payload["sdp"]) {
            is JsonObject -> if (text(value, "type") == type) text(value, "sdp") else null
            is JsonPrimitive -> value.content.takeIf { value.isString }
            else -> null
        }?.takeIf { it.isNotBlank() && it.length <= 128 * 1024 } ?: return null
        return sdp
    }

    // Кандидат без ufrag принимается; иначе ufrag должен совпасть с a=ice-ufrag описания.
    fun candidateMatches(candidate: String, description: String?): Boolean {
        val ufrag = candidate.substringAfter(" ufrag ", missingDelimiterValue = "")
            .substringBefore(' ').trim()
        // With no description every candidate is refused; otherwise a candidate without ufrag
        // passes and one with ufrag needs a matching a=ice-ufrag line.
        if (ufrag.isEmpty() || description == null) return description != null
        return description.lineSequence().any { it.trim() == "a=ice-ufrag:$ufrag" }
    }
}
