// Host stand-in for the native WebRTC engine of io.github.webrtc-sdk:android (its
// libjingle_peerconnection_so is built for Android devices and cannot load on the test host).
// Robolectric shadows of the org.webrtc classes the app calls (ShadowWebRtc*.kt, registered in
// src/test/resources/robolectric.properties with instrumentedPackages=org.webrtc) take the place of
// the native calls; this file is the engine behind them: peer connections that write offers and
// answers as SDP text, take remote descriptions and ICE candidates, and report ICE and connection
// states once both sides have exchanged descriptions and candidates through the app's own
// signalling. No media flows: tracks are ids with an enabled flag.
package ru.welvetec.stub.host.webrtc

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal object RtcStandIn {
    private val random = SecureRandom()
    private val handles = AtomicLong(0x5eed_0000L)
    private val ports = AtomicInteger(50_000)

    /** The engine's one signaling thread: every peer connection's work and callbacks run on it, in order. */
    private val thread = AtomicLong(-1)
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "webrtc-stand-in-signaling").apply {
            isDaemon = true
            thread.set(id)
        }
    }

    /** Open peer connections by the port of their host candidate, for the connectivity checks. */
    val connections = ConcurrentHashMap<Int, ShadowWebRtcPeerConnection>()

    fun handle(): Long = handles.incrementAndGet()
    fun port(): Int = ports.incrementAndGet()

    fun token(length: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }

    fun fingerprint(): String = ByteArray(32).also(random::nextBytes).joinToString(":") { "%02X".format(it) }

    fun sessionId(): Long = random.nextLong() and Long.MAX_VALUE

    private fun onThread() = Thread.currentThread().id == thread.get()

    /** Runs [work] later on the signaling thread (the asynchronous calls and all callbacks). */
    fun post(work: () -> Unit) {
        executor.execute {
            try {
                work()
            } catch (e: Throwable) {
                System.err.println("[webrtc stand-in] ${e.stackTraceToString()}")
            }
        }
    }

    /** Runs [work] on the signaling thread and waits for its result (the synchronous calls). */
    fun <T> call(work: () -> T): T = if (onThread()) work() else executor.submit<T> { work() }.get()
}

/** One m-section of a session description. */
internal data class SdpSection(
    val kind: String,
    val mid: String,
    val direction: String,
    /** (stream id, track id) of the track the writer sends in this section. */
    val msid: List<Pair<String, String>>,
) {
    val sends get() = direction == "sendrecv" || direction == "sendonly"
    val receives get() = direction == "sendrecv" || direction == "recvonly"
}

/** A session description as the stand-in writes and reads it. */
internal data class Sdp(
    val sessionId: Long,
    val version: Long,
    val ufrag: String?,
    val pwd: String?,
    val setup: String,
    val sections: List<SdpSection>,
) {
    fun text(fingerprint: String): String = buildString {
        append("v=0\r\n")
        append("o=- $sessionId $version IN IP4 127.0.0.1\r\n")
        append("s=-\r\n")
        append("t=0 0\r\n")
        if (sections.isNotEmpty()) append("a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}\r\n")
        append("a=msid-semantic: WMS ${sections.flatMap { s -> s.msid.map { it.first } }.distinct().joinToString(" ")}\r\n")
        for (section in sections) {
            val payload = if (section.kind == "audio") 111 else 96
            append("m=${section.kind} 9 UDP/TLS/RTP/SAVPF $payload\r\n")
            append("c=IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:$ufrag\r\n")
            append("a=ice-pwd:$pwd\r\n")
            append("a=fingerprint:sha-256 $fingerprint\r\n")
            append("a=setup:$setup\r\n")
            append("a=mid:${section.mid}\r\n")
            append("a=${section.direction}\r\n")
            section.msid.forEach { (stream, track) -> append("a=msid:$stream $track\r\n") }
            append("a=rtcp-mux\r\n")
            append(if (section.kind == "audio") "a=rtpmap:111 opus/48000/2\r\n" else "a=rtpmap:96 VP8/90000\r\n")
        }
    }

    companion object {
        /** Null when [text] is no session description this engine can take. */
        fun parse(text: String): Sdp? {
            val lines = text.split("\r\n", "\n").map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.firstOrNull() != "v=0") return null
            val origin = lines.firstOrNull { it.startsWith("o=") }?.split(' ') ?: return null
            var ufrag: String? = null
            var pwd: String? = null
            var setup = "actpass"
            val sections = ArrayList<SdpSection>()
            var kind: String? = null
            var mid: String? = null
            var direction = "sendrecv"
            val msid = ArrayList<Pair<String, String>>()
            fun close() {
                val k = kind ?: return
                sections += SdpSection(k, mid ?: sections.size.toString(), direction, msid.toList())
                kind = null; mid = null; direction = "sendrecv"; msid.clear()
            }
            for (line in lines) {
                when {
                    line.startsWith("m=") -> {
                        close()
                        kind = line.removePrefix("m=").substringBefore(' ').takeIf { it == "audio" || it == "video" } ?: return null
                    }
                    line.startsWith("a=ice-ufrag:") -> ufrag = line.substringAfter(':')
                    line.startsWith("a=ice-pwd:") -> pwd = line.substringAfter(':')
                    line.startsWith("a=setup:") -> setup = line.substringAfter(':')
                    line.startsWith("a=mid:") -> mid = line.substringAfter(':')
                    line in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") -> direction = line.removePrefix("a=")
                    line.startsWith("a=msid:") -> {
                        val parts = line.removePrefix("a=msid:").split(' ')
                        if (parts.size == 2) msid += parts[0] to parts[1]
                    }
                }
            }
            close()
            if (sections.isNotEmpty() && (ufrag.isNullOrEmpty() || pwd.isNullOrEmpty())) return null
            return Sdp(origin.getOrNull(1)?.toLongOrNull() ?: 0L, origin.getOrNull(2)?.toLongOrNull() ?: 0L, ufrag, pwd, setup, sections)
        }
    }
}

/** A host candidate of this engine: `candidate:1 1 udp 2122260223 127.0.0.1 <port> typ host ... ufrag <ufrag>`. */
internal object Candidates {
    fun host(port: Int, ufrag: String): String =
        "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag network-id 1"

    /** (port, ufrag) of a candidate line, or null when it is none. */
    fun parse(line: String): Pair<Int, String?>? {
        val parts = line.removePrefix("a=").split(' ')
        if (parts.size < 8 || !parts[0].startsWith("candidate:") || parts[6] != "typ") return null
        val port = parts[5].toIntOrNull() ?: return null
        val ufrag = parts.indexOf("ufrag").takeIf { it > 0 }?.let { parts.getOrNull(it + 1) }
        return port to ufrag
    }
}
