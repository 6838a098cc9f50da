/*
 * Starts a shared watch for the session named by key. It resolves the URL under the owner's
 * account, picks a quality, and sends an initial watch state that the server must acknowledge. It
 * then starts playback and publishes presence and state. Any failure other than cancellation
 * clears the busy flag and sets an error, but only while the session still matches key.
 */
package ru.welvetec.android.ui.voice

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.welvetec.core.network.auth.withAccount

internal suspend fun VoiceSession.runStartWatch(
    key: VoiceSessionKey,
    url: String
) { try {
    val source = withAccount(key.owner, key.accountEpoch) { watchApi.resolve(url.trim()) }
    // Returns quietly if this session no longer matches key after the suspending resolve.
    if (!this.matches(key)) return
    // Highest quality up to 720p, otherwise whatever comes first
    val quality = source.qualities
        .filter { it.height <= 720 }
        .maxByOrNull { it.height }
        ?: source.qualities.firstOrNull()
        ?: error("No playable source")
    val stream = VoiceSharedProtocol.watchStream(quality.url)
        ?: error("Invalid stream")
    val next = VoiceWatchState(key.channelId, key.owner, source.videoId, 0L, false, System.currentTimeMillis(), System.currentTimeMillis(), source.title, source.channelTitle, "server", quality.height, UUID.randomUUID().toString(), 1L)
    val acknowledgement = socket.emitWithAck("watch:state", VoiceSharedProtocol.watchPayload(next, 0L, false, 1L), owner = key.owner) as? JsonObject
    if (!this.matches(key)) return
    if ((acknowledgement?.get("ok") as? JsonPrimitive)?.booleanOrNull != true) error("Rejected")
    // The sequence is stored only after acknowledgement and matches the 1L sent in the payload.
    watchSequence = 1L
    shared.watch(next, stream)
    shared.silence(_state.value.deafened)
    _state.update { it.copy(watch = next, watching = true, mediaBusy = false) }
    publishPresence(true)
    publishState()
} catch (error: CancellationException) {
    throw error
} catch (_: Exception) {
    if (this.matches(key)) _state.update { it.copy(mediaBusy = false, error = "@voice-shared") }
} }
