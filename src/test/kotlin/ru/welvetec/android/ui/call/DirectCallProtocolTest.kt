/*
 * Feeds DirectCallProtocol's functions hand-built JSON and checks their results, with no app or
 * server running. sdp puts any value under the "sdp" key, and described nests an object with a
 * type and text inside it. Together they let each test change one part of a payload at a time. The
 * tests cover parsing session descriptions, recognising incoming calls in live and sync payloads,
 * matching ICE candidates to the remote ufrag, reading screen-share snapshots and choosing which
 * side offers.
 */
package ru.welvetec.android.ui.call

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The signalling rules of direct calls in DirectCallProtocol. */
class DirectCallProtocolTest {
    private fun sdp(value: Any): JsonObject = buildJsonObject {
        // Values of other types leave the object empty, like JsonObject(emptyMap()) below.
        when (value) {
            is JsonObject -> put("sdp", value)
            is String -> put("sdp", value)
            is Number -> put("sdp", value)
        }
    }

    private fun described(type: String, text: String) = sdp(buildJsonObject { put("type", type); put("sdp", text) })

    @Test
    fun sessionDescriptionsComeAsObjectsOfTheExpectedTypeOrAsPlainTextUpTo128KiB() {
        assertEquals("v=0", DirectCallProtocol.sessionDescription(described("offer", "v=0"), "offer"))
        // A description of another type than the one expected is refused, while plain text is
        // taken whatever type is expected.
        assertNull(DirectCallProtocol.sessionDescription(described("answer", "v=0"), "offer"))
        assertEquals("v=0", DirectCallProtocol.sessionDescription(sdp("v=0"), "answer"))
        // A number, or blank text, under sdp gives null.
        assertNull(DirectCallProtocol.sessionDescription(sdp(42), "offer"))
        assertNull(DirectCallProtocol.sessionDescription(sdp("  "), "offer"))
        assertNull(DirectCallProtocol.sessionDescription(JsonObject(emptyMap()), "offer"))

        // 128 * 1024 = 131072 characters are accepted and 131073 refused, whether the text is
        // plain or inside an object.
        val limit = "v".repeat(128 * 1024)
        assertEquals(limit, DirectCallProtocol.sessionDescription(sdp(limit), "offer"))
        assertNull(DirectCallProtocol.sessionDescription(sdp(limit + "v"), "offer"))
        assertNull(DirectCallProtocol.sessionDescription(described("offer", limit + "v"), "offer"))
    }

    @Test
    fun anIncomingCallNamesExactlyTheTwoOfUsInItsLiveOrItsSyncForm() {
        fun live(from: String, vararg members: String) = buildJsonObject {
            put("chatId", "c1"); put("fromUserId", from); put("fromUsername", "bob"); put("video", true)
            put("members", buildJsonArray { members.forEach { add(JsonPrimitive(it)) } })
        }
        // Repeated ids are tolerated: a, b, b still names just the two of us, but a third id c is
        // refused, and so is a call from our own id.
        val call = DirectCallProtocol.incoming(live("b", "a", "b", "b"), "a", sync = false)!!
        assertEquals(IncomingCall("c1", CallPeer("b", "bob", null), video = true), call)
        assertNull(DirectCallProtocol.incoming(live("b", "a", "b", "c"), "a", sync = false))
        assertNull(DirectCallProtocol.incoming(live("a", "a", "b"), "a", sync = false))
        // The live keys mean nothing in a sync payload.
        assertNull(DirectCallProtocol.incoming(live("b", "a", "b"), "a", sync = true))

        fun sync(status: String) = buildJsonObject {
            put("chatId", "c1"); put("status", status); put("callerId", "b"); put("callerName", "Bob")
            put("memberIds", buildJsonArray { add(JsonPrimitive("b")); add(JsonPrimitive("a")) })
        }
        // The sync form uses callerId, callerName and memberIds; the peer's name comes from
        // callerName, and only the ringing status yields an incoming call.
        assertEquals(CallPeer("b", "Bob", null), DirectCallProtocol.incoming(sync("ringing"), "a", sync = true)!!.peer)
        assertNull(DirectCallProtocol.incoming(sync("active"), "a", sync = true))
    }

    @Test
    fun candidatesMustCarryTheUfragOfTheRemoteDescription() {
        val description = "v=0\r\na=ice-ufrag:Ab12\r\n"
        // A candidate with the remote ufrag or with no ufrag matches, one with another ufrag does
        // not, and without a remote description nothing matches.
        assertTrue(DirectCallProtocol.candidateMatches("candidate:1 1 udp 1 1.2.3.4 9 typ host ufrag Ab12 network-id 1", description))
        assertFalse(DirectCallProtocol.candidateMatches("candidate:1 1 udp 1 1.2.3.4 9 typ host ufrag Zz99", description))
        assertTrue(DirectCallProtocol.candidateMatches("candidate:1 1 udp 1 1.2.3.4 9 typ host", description))
        assertFalse(DirectCallProtocol.candidateMatches("candidate:1 1 udp 1 1.2.3.4 9 typ host", null))
    }

    @Test
    fun screenSnapshotsOfTheCallAreTakenInRevisionOrderWithThePeersSource() {
        fun snapshot(revision: Long, owner: String, channel: String = "call:c1") = buildJsonObject {
            put("channelId", "call:c1"); put("revision", revision)
            put("sources", buildJsonArray {
                add(buildJsonObject { put("ownerId", owner); put("channelId", channel); put("sourceId", "s1"); put("streamId", "screen-s1") })
            })
        }
        // A revision equal to the last known one (3) is taken and an older one (2) dropped. At
        // revision 4, a source of the wrong owner or of another call's channel leaves the snapshot
        // without a source. A different chat id gives no snapshot at all.
        assertEquals(CallScreenSource("s1", "screen-s1"), DirectCallProtocol.screenSnapshot(snapshot(3, "b"), "c1", "b", 3)!!.source)
        assertNull(DirectCallProtocol.screenSnapshot(snapshot(2, "b"), "c1", "b", 3))
        assertNull(DirectCallProtocol.screenSnapshot(snapshot(4, "a"), "c1", "b", 3)!!.source)
        assertNull(DirectCallProtocol.screenSnapshot(snapshot(4, "b", channel = "call:c2"), "c1", "b", 3)!!.source)
        assertNull(DirectCallProtocol.screenSnapshot(snapshot(4, "b"), "c2", "b", 3))
    }

    @Test
    fun theLowerUserIdOffers() {
        // The ids differ only at the end, a1 before b2, so the first id offers and the reverse
        // order does not.
        assertTrue(DirectCallProtocol.offersFirst("65a0000000000000000000a1", "65a0000000000000000000b2"))
        assertFalse(DirectCallProtocol.offersFirst("65a0000000000000000000b2", "65a0000000000000000000a1"))
    }
}
