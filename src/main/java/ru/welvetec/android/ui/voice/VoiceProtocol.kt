/*
 * Builds the JSON payloads a voice client sends to join, leave and exchange SDP and ICE with one
 * peer socket, and reads the peer list out of a join acknowledgement. The builders are pure
 * functions of their arguments, so callers decide when and where each payload goes. The text
 * helpers read one string field from any JSON object and are shared with the roster code.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object VoiceProtocol {
    fun join(channelId: String, resumeKey: String?): JsonObject =
        buildJsonObject {
            put("channelId", channelId)
            put("recoverable", true)
            put("acceptsMove", true)
            // With no resume key, the field is left out entirely rather than sent as null.
            resumeKey?.let { put("resumeKey", it) }
        }

    fun leave(channelId: String, resumeKey: String?): JsonObject =
        buildJsonObject {
            put("channelId", channelId)
            resumeKey?.let { put("resumeKey", it) }
        }

    /**
     * Keeps only entries that are objects with a non-blank socketId and userId. Our own entry is
     * dropped when it matches either our user id or the socketId in the acknowledgement. A missing
     * peers array gives an empty list.
     */
    fun peers(ack: JsonObject, selfId: String): List<VoicePeer> =
        (ack["peers"] as? JsonArray).orEmpty()
            .mapNotNull {
                val peer = it as? JsonObject ?: return@mapNotNull null
                val socket = peer.text("socketId")
                val userId = peer.text("userId")
                if (socket.isNullOrBlank() ||
                    userId.isNullOrBlank() ||
                    userId == selfId ||
                    socket == ack.text("socketId")
                ) {
                    null
                } else {
                    VoicePeer(socket, userId)
                }
            }

    fun sdp(channelId: String, toSocketId: String, type: String, description: String): JsonObject =
        buildJsonObject {
            put("channelId", channelId)
            put("toSocketId", toSocketId)
            put(
                "sdp",
                buildJsonObject {
                    put("type", type)
                    put("sdp", description)
                },
            )
        }

    fun ice(channelId: String, toSocketId: String, candidate: String, mid: String?, line: Int): JsonObject =
        buildJsonObject {
            put("channelId", channelId)
            put("toSocketId", toSocketId)
            put(
                "candidate",
                buildJsonObject {
                    put("candidate", candidate)
                    // A missing mid is written as an explicit JSON null, so the key is always
                    // present.
                    put("sdpMid", mid?.let(::JsonPrimitive) ?: JsonNull)
                    put("sdpMLineIndex", line)
                },
            )
        }
}

/**
 * Gives null when the key is absent, not a primitive, or JSON null; numbers and booleans come back
 * as their text.
 */
fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/** The same lookup in call form, for callers that pass the object first. */
@JvmName("textOf")
fun text(payload: JsonObject, key: String): String? = payload.text(key)
