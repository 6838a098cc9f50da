/*
 * Plain unit tests with no Android and no server. They call VoiceProtocol to build join, leave and
 * ICE payloads and to read the peers from a join acknowledgement. They call VoiceSharedProtocol to
 * accept or drop an incoming music or watch state against the one held before, to project playback
 * positions, and to vet media and stream URLs. Inputs are built with kotlinx.serialization's JSON
 * builders. Results are compared as JSON elements or plain values.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The signalling rules of voice channels (VoiceProtocol) and of their shared media (VoiceSharedProtocol). */
class VoiceProtocolTest {
    @Test
    fun aJoinAsksForARecoverableMovablePlaceAndResumesOnlyWithAKey() {
        // No resume key means the field is left out entirely.
        val fresh = VoiceProtocol.join("ch1", null)
        assertEquals(JsonPrimitive(true), fresh["recoverable"])
        assertEquals(JsonPrimitive(true), fresh["acceptsMove"])
        assertFalse("resumeKey" in fresh)
        assertEquals(JsonPrimitive("k1"), VoiceProtocol.join("ch1", "k1")["resumeKey"])
        // assertNull on a JsonObject lookup passes only when the key is absent, since JsonNull is
        // an object. So leave omits the key instead of writing null.
        assertNull(VoiceProtocol.leave("ch1", null)["resumeKey"])
    }

    @Test
    fun theJoinAckNamesThePeersToOfferToButNeverOurselves() {
        // Of the five entries, only s1 should survive. s2 carries our own userId "me", s-self
        // repeats the ack's own socketId, one has an empty socketId, and s5 is a bare string
        // rather than an object.
        val ack = buildJsonObject {
            put("socketId", "s-self")
            put("peers", buildJsonArray {
                add(buildJsonObject { put("socketId", "s1"); put("userId", "u1") })
                add(buildJsonObject { put("socketId", "s2"); put("userId", "me") })
                add(buildJsonObject { put("socketId", "s-self"); put("userId", "u3") })
                add(buildJsonObject { put("socketId", ""); put("userId", "u4") })
                add(JsonPrimitive("s5"))
            })
        }
        assertEquals(listOf(VoicePeer("s1", "u1")), VoiceProtocol.peers(ack, "me"))
        // An ack with no peers array yields an empty list, not an error.
        assertEquals(emptyList<VoicePeer>(), VoiceProtocol.peers(JsonObject(emptyMap()), "me"))
        val ice = VoiceProtocol.ice("ch1", "s1", "candidate:1", null, 0)["candidate"]!!.jsonObject
        // Unlike the join's resume key, a null sdpMid is written out as an explicit JsonNull.
        assertEquals(JsonNull, ice["sdpMid"])
    }

    /**
     * positionMs 1e12 lies far past any real track length, to show clamping. The default audioUrl
     * is a relative path under /api/media/file.
     */
    private fun music(seq: Long, url: String = "/api/media/file/u/1/a.mp3", channel: String = "ch1") = buildJsonObject {
        put("channelId", channel); put("hostId", "u1"); put("seq", seq); put("positionMs", 1e12)
        put("track", buildJsonObject { put("id", "t1"); put("audioUrl", url) })
    }

    @Test
    fun sharedMusicStatesApplyInSequenceWithAPlayableTrackOfTheChannel() {
        // With no earlier state the first one is taken, and its position is clamped to
        // MAX_POSITION.
        val first = VoiceSharedProtocol.music(music(2), "ch1", null)!!
        assertEquals(VoiceSharedProtocol.MAX_POSITION, first.positionMs)
        // Repeating seq 2 is still accepted: an equal sequence is not dropped for music.
        assertNotNull(VoiceSharedProtocol.music(music(2), "ch1", first))
        // A lower sequence (1 after 2) is dropped.
        assertNull(VoiceSharedProtocol.music(music(1), "ch1", first))
        // Dropped either way, whether the state is for another channel or carries an absolute
        // plain-http audio URL.
        assertNull(VoiceSharedProtocol.music(music(3, channel = "ch2"), "ch1", first))
        assertNull(VoiceSharedProtocol.music(music(3, url = "http://app.example/a.mp3"), "ch1", first))
    }

    private fun watch(seq: Long, session: String, video: String = "dQw4w9WgXcQ") = buildJsonObject {
        put("channelId", "ch1"); put("hostId", "u1"); put("videoId", video); put("sessionId", session); put("seq", seq)
    }

    @Test
    fun watchStatesApplyInSequenceWithinASessionAndNeedAVideoId() {
        val first = VoiceSharedProtocol.watch(watch(5, "s1"), "ch1", null)!!
        // For watch states an equal sequence (5 after 5) is dropped; 6 is taken.
        assertNull(VoiceSharedProtocol.watch(watch(5, "s1"), "ch1", first))
        assertNotNull(VoiceSharedProtocol.watch(watch(6, "s1"), "ch1", first))
        // A new session restarts the order, so seq 1 of s2 is accepted after seq 5 of s1.
        assertNotNull(VoiceSharedProtocol.watch(watch(1, "s2"), "ch1", first))
        // A video id like "short" is refused even with no earlier state.
        assertNull(VoiceSharedProtocol.watch(watch(1, "s2", video = "short"), "ch1", null))
    }

    @Test
    fun positionsRunOnWhilePlayingWithinTheirBounds() {
        // Playing: 5000 + (3500 − 1000) = 7500. Paused: the stored 5000. When now is before
        // receivedAt, the result stays 5000 instead of going back.
        assertEquals(7_500L, VoiceSharedProtocol.position(5_000, paused = false, receivedAt = 1_000, now = 3_500))
        assertEquals(5_000L, VoiceSharedProtocol.position(5_000, paused = true, receivedAt = 1_000, now = 3_500))
        assertEquals(5_000L, VoiceSharedProtocol.position(5_000, paused = false, receivedAt = 3_500, now = 1_000))
        val state = VoiceWatchState("ch1", "u1", "dQw4w9WgXcQ", positionMs = 60_000, paused = false, at = 0, serverAt = 45_000)
        assertEquals(90_000L, VoiceSharedProtocol.watchPosition(state))
        // Paused, the watch position is the stored 60000 with nothing added.
        assertEquals(60_000L, VoiceSharedProtocol.watchPosition(state.copy(paused = true)))
    }

    @Test
    fun mediaComesOnlyOverHttpsFromNamedHostsAndWatchStreamsOnlyFromTheVoiceHost() {
        // A relative media path is resolved to an https URL on the app's host.
        assertEquals("https://app.example/api/media/file/u/1/a.mp3", VoiceSharedProtocol.mediaUrl("/api/media/file/u/1/a.mp3"))
        // Each is refused: plain http, protocol-relative, localhost, a private IP literal, and
        // credentials in the URL. The URL doubles as the failure message.
        listOf("http://app.example/a", "//evil.example/a", "https://localhost/a", "https://10.0.0.1/a", "https://u:p@app.example/a")
            .forEach { assertNull(it, VoiceSharedProtocol.mediaUrl(it)) }
        // On the voice host with a token, fast=1 comes back as fast=0.
        assertEquals(
            "https://voice-app.example/api/watch/stream?token=t&fast=0",
            VoiceSharedProtocol.watchStream("https://voice-app.example/api/watch/stream?token=t&fast=1"),
        )
        // Refused without a token, and refused on a host other than the voice host.
        assertNull(VoiceSharedProtocol.watchStream("https://voice-app.example/api/watch/stream"))
        assertNull(VoiceSharedProtocol.watchStream("https://app.example/api/watch/stream?token=t"))
    }
}
