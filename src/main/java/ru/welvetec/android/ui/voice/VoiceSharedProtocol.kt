/*
 * Validates incoming shared music and watch state, extrapolates playback positions, screens media
 * URLs and builds outgoing watch payloads. Each incoming payload is normalized, decoded with
 * unknown keys ignored, and then checked against the channel and the previous state. Any decoding
 * exception becomes null through runCatching. mediaUrl is the common URL gate used by music,
 * watchStream and the playback class.
 */
package ru.welvetec.android.ui.voice

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.welvetec.core.network.WelveTecEndpoints

object VoiceSharedProtocol {
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000).
     */
    const val MAX_POSITION = 86_400_000L
    private val json = Json { ignoreUnknownKeys = true }

    fun music(payload: JsonObject, channel: String, previous: VoiceMusicState?): VoiceMusicState? = runCatching {
        val state = json.decodeFromJsonElement(
            VoiceMusicState.serializer(),
            normalized(payload)
        )
        // Music rejects only a seq lower than the previous one, so an equal seq is accepted, and
        // the session is not compared.
        if (
            state.channelId != channel ||
            state.hostId.isBlank() ||
            state.track.id.isBlank() ||
            mediaUrl(state.track.audioUrl) == null ||
            previous != null && state.seq < previous.seq
        ) null else state
    }.getOrNull()

    fun watch(payload: JsonObject, channel: String, previous: VoiceWatchState?): VoiceWatchState? = runCatching {
        val state = json.decodeFromJsonElement(
            VoiceWatchState.serializer(),
            normalized(payload)
        )
        val video = state.videoId
        // The video id must be exactly 11 letters, digits, underscores or hyphens. A stale seq is
        // rejected only within the same session, so a new sessionId restarts ordering.
        if (
            state.channelId != channel ||
            state.hostId.isBlank() ||
            video == null ||
            !video.matches(Regex("[A-Za-z0-9_-]{11}")) ||
            previous != null && state.sessionId == previous.sessionId && state.seq <= previous.seq
        ) null else state
    }.getOrNull()

    // Replaces positionMs with a finite whole number clamped to [0, MAX_POSITION].
    private fun normalized(payload: JsonObject): JsonObject {
        // A missing or non-numeric position becomes 0.
        val raw = (payload["positionMs"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        val safe = raw.takeIf { it.isFinite() } ?: 0.0
        return JsonObject(payload + ("positionMs" to JsonPrimitive(safe.coerceIn(0.0, MAX_POSITION.toDouble()).toLong())))
    }

    /**
     * Example: position 5000 received at 1000 with now 3500 gives 7500, or 5000 if paused; a now
     * earlier than receivedAt adds nothing.
     */
    fun position(positionMs: Long, paused: Boolean, receivedAt: Long, now: Long): Long {
        val base = positionMs.coerceIn(0, MAX_POSITION)
        val delta = if (paused) 0L else (now - receivedAt).coerceAtLeast(0)
        return (base + delta).coerceAtMost(MAX_POSITION)
    }

    fun watchPosition(state: VoiceWatchState): Long {
        val base = state.positionMs
        // The server delay is capped at 30 s, so at 100000 and serverAt 100400 adds 400, and a
        // negative gap adds 0.
        val delta = if (state.paused) 0L else (state.serverAt - state.at).coerceIn(0, 30_000)
        return (base + delta).coerceIn(0, MAX_POSITION)
    }

    fun mediaUrl(raw: String): String? {
        // Accepts only https URLs or root-relative paths under 8192 chars; "//" is excluded
        // because it would name a host.
        if (raw.length > 8_192 || !raw.startsWith("https://") && (!raw.startsWith("/") || raw.startsWith("//"))) return null
        val parsed = WelveTecEndpoints.absolute(raw).toHttpUrlOrNull() ?: return null
        // Rechecked after resolving: a non-https result or embedded credentials are rejected.
        if (parsed.scheme != "https" || parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
        val host = parsed.host.lowercase(Locale.ROOT)
        // Rejects localhost, .local names, IPv6 literals (containing ':') and all-numeric dotted
        // hosts.
        if (host == "localhost" || host.endsWith(".local") || ':' in host || host.matches(Regex("[0-9.]+"))) return null
        return parsed.toString()
    }

    fun watchStream(raw: String): String? =
        mediaUrl(raw)?.toHttpUrlOrNull()
            ?.takeIf {
                // Only one fixed host and stream path with a non-blank token pass; fast is then
                // set to 0, replacing any existing value.
                it.host == "voice-app.example" &&
                    it.encodedPath == "/api/watch/stream" &&
                    !it.queryParameter("token").isNullOrBlank()
            }
            ?.newBuilder()
            ?.setQueryParameter("fast", "0")
            ?.build()
            ?.toString()

    fun watchPayload(state: VoiceWatchState, position: Long, paused: Boolean, seq: Long): JsonObject = buildJsonObject {
        put("channelId", state.channelId)
        put("videoId", state.videoId)
        put("positionMs", position.coerceIn(0, MAX_POSITION))
        put("paused", paused)
        put("at", 0)
        put("sessionId", state.sessionId)
        put("seq", seq)
        // Titles are truncated to 240 and 160 characters.
        put("title", state.title.take(240))
        put("channelTitle", state.channelTitle.take(160))
        put("source", "server")
        put("height", state.height)
    }
}
