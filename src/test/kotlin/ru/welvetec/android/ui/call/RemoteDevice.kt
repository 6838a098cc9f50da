/*
 * Plays the other account's device in tests by running its own Socket.IO connection and WebRTC
 * peer connections. The constructor blocks until the socket connects. Every incoming event is
 * recorded in events and also queued on a single-thread executor. On that executor, dispatch
 * routes signalling to the matching Rtc: by chat id for direct calls and by sender socket id for
 * voice. Each Rtc owns one PeerConnection that carries the shared microphone track. It creates and
 * applies descriptions through the blocking create and set helpers, and it buffers ICE candidates
 * that arrive before the remote description. offerCall, shareScreen, voiceCamera and joinVoice's
 * offers run on that same executor, so negotiation steps happen one at a time. close disposes the
 * connections, then the socket, then the executor.
 */
package ru.welvetec.android.ui.call

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import ru.welvetec.stub.Account
import ru.welvetec.stub.StubServer

/**
 * The other account's device in call and voice tests: a Socket.IO client of its own that speaks the
 * app's protocol to the stub server, with WebRTC on the same engine as the app (the stand-in in
 * stubs/). [call] answers or places a direct call's negotiation; [voice] keeps one connection per
 * peer socket of a voice channel. Its HTTP client is its own, as for [ru.welvetec.android.ui.chat.Peer].
 */
class RemoteDevice(server: StubServer, val account: Account) : AutoCloseable {
    /**
     * Holds each incoming event name and payload in arrival order. The copy-on-write list lets
     * tests iterate it while the socket thread appends; received searches it from the end.
     */
    val events = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    /**
     * Runs dispatch and the negotiation calls on one thread. create and set block for up to 10 s
     * each, so a slow step delays every event queued after it.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val socket: Socket
    /**
     * Built on first use, so a device that never negotiates creates no factory.
     */
    private val factory: PeerConnectionFactory by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }
    /**
     * One audio track is shared by every Rtc; each connection adds it in its init.
     */
    private val microphone by lazy { factory.createAudioTrack("mic-${account.username}", factory.createAudioSource(MediaConstraints())) }
    /**
     * Keys are chat ids for direct calls and peer socket ids for voice; the call flag on each Rtc
     * lets voice entries be removed without touching call entries.
     */
    private val connections = ConcurrentHashMap<String, Rtc>()

    init {
        // Completed by the connect or connect-error listener. The constructor waits on it for up
        // to 20 s, so a constructed device is already connected, or the constructor has thrown.
        val connected = CompletableFuture<Unit>()
        socket = IO.socket(URI("https://app.example/ws"), IO.Options().apply {
            path = "/socket.io"
            // forceNew gives this device its own connection instead of a cached manager for the
            // same host. With reconnection off, a dropped socket stays dropped.
            forceNew = true
            reconnection = false
            // The token is issued by the stub server for this account, so the server treats the
            // socket as that user.
            auth = mapOf("token" to server.issueTokens(account).accessToken)
            // One OkHttpClient serves both the polling and the websocket transports, and it
            // belongs to this device alone.
            OkHttpClient().let { callFactory = it; webSocketFactory = it }
        })
        // Both listeners are registered before connect(), so neither outcome can be missed.
        socket.on(Socket.EVENT_CONNECT) { connected.complete(Unit) }
        socket.on(Socket.EVENT_CONNECT_ERROR) { connected.completeExceptionally(IllegalStateException("connect error ${it.toList()}")) }
        // Fires for every server event: args[0] is the name, and args[1] is an optional JSONObject
        // payload. A missing or non-object payload becomes an empty object.
        socket.onAnyIncoming { args ->
            val name = args[0] as String
            val payload = (args.getOrNull(1) as? JSONObject)?.let { Json.parseToJsonElement(it.toString()).jsonObject } ?: JsonObject(emptyMap())
            // Recorded on the socket thread before dispatch is queued, so an event can appear in
            // events before its handling on work has run.
            events += name to payload
            // Failures are printed instead of thrown, so one bad event doesn't prevent later
            // events from being dispatched.
            work.execute { runCatching { dispatch(name, payload) }.onFailure { it.printStackTrace() } }
        }
        socket.connect()
        connected.get(20, TimeUnit.SECONDS)
    }

    /**
     * Fire-and-forget. The kotlinx JSON built by write is re-parsed into an org.json JSONObject,
     * which is the payload type the Socket.IO client sends.
     */
    fun emit(name: String, write: JsonObjectBuilder.() -> Unit) {
        socket.emit(name, JSONObject(buildJsonObject(write).toString()))
    }

    /** Emits [name] and waits for the server's acknowledgement. */
    fun ack(name: String, write: JsonObjectBuilder.() -> Unit): JsonObject {
        val reply = CompletableFuture<JsonObject>()
        // The payload is wrapped in an array so that the Ack overload is used. Only the first ack
        // argument is parsed, and a missing one becomes {}.
        socket.emit(name, arrayOf<Any>(JSONObject(buildJsonObject(write).toString())), Ack { args ->
            reply.complete(Json.parseToJsonElement(args.firstOrNull()?.toString() ?: "{}").jsonObject)
        })
        // Throws a TimeoutException if the server gives no acknowledgement within 20 s.
        return reply.get(20, TimeUnit.SECONDS)
    }

    /** The last event [name] received whose payload passes [where]. */
    fun received(name: String, where: (JsonObject) -> Boolean = { true }): JsonObject? =
        events.lastOrNull { it.first == name && where(it.second) }?.second

    /** This device's connection for a direct call in [chatId] with [peerId], or a voice peer socket. */
    fun connection(key: String): PeerConnection? = connections[key]?.pc

    /** The kinds of the tracks received on that connection, in order. */
    fun receivedTracks(key: String): List<String> = connections[key]?.received.orEmpty()

    // ---- direct calls ---------------------------------------------------------------------------

    /** Joins the call in [chatId] with [peerId]: accepts it and negotiates whoever offers. */
    fun acceptCall(chatId: String, peerId: String) {
        // Created before call:ready, so an offer the peer sends in response finds this Rtc in
        // connections. getOrPut reuses one that is already there.
        connections.getOrPut(chatId) { Rtc(chatId, peerId, call = true) }
        emit("call:ready") { put("chatId", chatId); put("toUserId", peerId) }
    }

    /** Makes the offer of the call in [chatId] (the lower user id does). */
    fun offerCall(chatId: String, peerId: String) = work.execute {
        // Runs on work like dispatch, so this offer and the answer to it are handled in order on
        // one thread.
        connections.getOrPut(chatId) { Rtc(chatId, peerId, call = true) }.offer()
    }

    /** Shares this device's screen into the call in [chatId]: the source goes to the server, its track in a new offer. */
    fun shareScreen(chatId: String, source: String) = work.execute {
        // Requires acceptCall or offerCall to have run first, because getValue throws for an
        // unknown chat.
        val rtc = connections.getValue(chatId)
        // The stream id screen-<source> matches the streamId announced in the screen:source event
        // that follows.
        rtc.pc.addTrack(factory.createVideoTrack("screen-$source", factory.createVideoSource(true)), listOf("screen-$source"))
        emit("screen:source") { put("chatId", chatId); put("channelId", "call:$chatId"); put("sourceId", source); put("streamId", "screen-$source") }
        // onRenegotiationNeeded is ignored, so after adding a track a new offer must be sent
        // explicitly.
        rtc.offer()
    }

    // ---- voice channels -------------------------------------------------------------------------

    var voiceChannel: String? = null
        /**
         * Set only after a voice:join ack without an error. It is cleared by leaveVoice and by
         * kick, move or replace. dispatch drops voice signalling for any other channel.
         */
        private set
    /**
     * This socket's id as reported in the voice:join ack.
     */
    var socketId: String? = null
        private set

    /** Joins voice channel [channelId]; as the newcomer this device offers to every peer there. */
    fun joinVoice(channelId: String, acceptsMove: Boolean = true): JsonObject {
        // Blocks for up to 20 s waiting for the server's ack.
        val ack = ack("voice:join") { put("channelId", channelId); put("recoverable", true); put("acceptsMove", acceptsMove) }
        // An ack that carries an error throws before any state changes.
        check(ack["error"] == null) { "voice:join failed: $ack" }
        voiceChannel = channelId
        socketId = ack.text("socketId")
        // The offers go to work after voiceChannel is already set, so peers' answers pass
        // dispatch's channel check. A missing peers array means no offers are made.
        work.execute {
            (ack["peers"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { it.jsonObject }.forEach { peer ->
                val id = peer.text("socketId")!!
                // Each peer gets an Rtc keyed by its socket id; one already created by that peer's
                // own offer is reused.
                connections.getOrPut(id) { Rtc(channelId, id, call = false) }.offer()
            }
        }
        return ack
    }

    /** Turns this device's camera on in its voice channel: the track goes to every peer in a new offer. */
    fun voiceCamera() = work.execute {
        // One camera track goes to every voice connection; direct-call connections are skipped
        // using the call flag.
        val camera = factory.createVideoTrack("camera-${account.username}", factory.createVideoSource(false))
        connections.values.filter { !it.call }.forEach { rtc ->
            rtc.pc.addTrack(camera, listOf("camera-${account.id}"))
            rtc.offer()
        }
        // voiceChannel!! throws when no voice channel is joined.
        emit("voice:update") { put("channelId", voiceChannel!!); put("muted", false); put("deafened", false); put("videoOn", true); put("screenShare", false) }
    }

    fun leaveVoice() {
        // Does nothing when not in a voice channel.
        val channel = voiceChannel ?: return
        emit("voice:leave") { put("channelId", channel) }
        voiceChannel = null
        // Voice connections are disposed before they are removed; direct-call connections are
        // kept.
        connections.values.filter { !it.call }.forEach { it.pc.dispose() }
        connections.values.removeIf { !it.call }
    }

    /**
     * Runs on work for each incoming event. Call signalling is looked up by chatId and is dropped
     * when no Rtc exists for that chat, so acceptCall or offerCall must come first. Ending events
     * dispose and remove the connection.
     */
    private fun dispatch(name: String, payload: JsonObject) {
        val chat = payload.text("chatId")
        when (name) {
            "call:offer", "call:answer", "call:ice" -> connections[chat]?.signal(name.removePrefix("call:"), payload)
            "call:end", "call:reject", "call:participant-left" -> connections.remove(chat)?.pc?.dispose()
            "voice:offer", "voice:answer", "voice:ice" -> {
                // Voice signalling is keyed by the sender's socket. It is dropped if there is no
                // sender or if it names a channel other than the joined one.
                val from = payload.text("fromSocketId") ?: return
                if (payload.text("channelId") != voiceChannel) return
                // An offer from a peer not seen before creates its Rtc here, and that Rtc then
                // answers.
                connections.getOrPut(from) { Rtc(voiceChannel!!, from, call = false) }.signal(name.removePrefix("voice:"), payload)
            }
            "voice:peer-left" -> payload.text("socketId")?.let { connections.remove(it)?.pc?.dispose() }
            "voice:kicked", "voice:moved", "voice:replaced" -> {
                // Being kicked, moved or replaced ends voice the same way leaveVoice does, except
                // that no voice:leave is sent.
                voiceChannel = null
                connections.values.filter { !it.call }.forEach { it.pc.dispose() }
                connections.values.removeIf { !it.call }
            }
        }
    }

    /** One peer connection: to [peer] (a user in a direct call, a socket in a voice channel). */
    private inner class Rtc(val scope: String, val peer: String, val call: Boolean) : PeerConnection.Observer {
        /**
         * Configured with no ICE servers; the !! throws if the factory returns no connection.
         */
        val pc: PeerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
        /**
         * Kinds of the remote tracks, appended by onAddTrack on WebRTC's callback thread and read
         * by receivedTracks.
         */
        val received = CopyOnWriteArrayList<String>()
        /**
         * Candidates that arrived before any remote description. They are only touched from
         * signal, which runs on work.
         */
        private val pending = ArrayList<IceCandidate>()

        init {
            // Every connection sends the microphone, under the stream id call-<account id> or
            // voice-<account id>.
            pc.addTrack(microphone, listOf("${if (call) "call" else "voice"}-${account.id}"))
        }

        /**
         * Creates the offer, sets it locally, then sends it; each step waits for up to 10 s and
         * throws on failure.
         */
        fun offer() {
            val offer = pc.create(offer = true)
            pc.set(offer, local = true)
            send("offer", offer)
        }

        fun signal(kind: String, payload: JsonObject) {
            when (kind) {
                "offer", "answer" -> {
                    // Accepts the sdp field either as an object with an inner sdp string, as send
                    // writes it, or as a bare string. Anything else drops the message.
                    val sdp = (payload["sdp"] as? JsonObject)?.text("sdp") ?: (payload["sdp"] as? JsonPrimitive)?.contentOrNull ?: return
                    pc.set(SessionDescription(if (kind == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, sdp), local = false)
                    // Now that a remote description is set, the buffered candidates can be
                    // applied.
                    pending.forEach { pc.addIceCandidate(it) }
                    pending.clear()
                    // An offer is answered at once; an answer completes the exchange and sends
                    // nothing.
                    if (kind == "offer") {
                        val answer = pc.create(offer = false)
                        pc.set(answer, local = true)
                        send("answer", answer)
                    }
                }
                "ice" -> {
                    val value = payload["candidate"] as? JsonObject ?: return
                    // sdpMLineIndex falls back to 0 when it is absent or not an int. A missing
                    // candidate string throws.
                    val candidate = IceCandidate(value.text("sdpMid"), (value["sdpMLineIndex"] as? JsonPrimitive)?.intOrNull ?: 0, value.text("candidate")!!)
                    if (pc.remoteDescription == null) pending += candidate else pc.addIceCandidate(candidate)
                }
            }
        }

        /**
         * Emits call:offer, call:answer, voice:offer or voice:answer, with sdp as {type, sdp},
         * which is the object form signal reads first.
         */
        private fun send(kind: String, description: SessionDescription) = emit("${prefix()}$kind") {
            target()
            put("sdp", buildJsonObject { put("type", kind); put("sdp", description.description) })
        }

        private fun prefix() = if (call) "call:" else "voice:"

        /**
         * A direct call addresses a user within a chat; voice addresses one socket within a
         * channel.
         */
        private fun JsonObjectBuilder.target() {
            if (call) {
                put("chatId", scope)
                put("toUserId", peer)
            } else {
                put("channelId", scope)
                put("toSocketId", peer)
            }
        }

        /**
         * WebRTC calls this as candidates are gathered; each candidate is emitted right away as
         * call:ice or voice:ice.
         */
        override fun onIceCandidate(candidate: IceCandidate) = emit("${prefix()}ice") {
            target()
            put("candidate", buildJsonObject {
                put("candidate", candidate.sdp)
                put("sdpMid", candidate.sdpMid)
                put("sdpMLineIndex", candidate.sdpMLineIndex)
            })
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        /**
         * New offers are only sent by explicit offer() calls.
         */
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            // Only the kind, audio or video, is kept, in arrival order.
            receiver.track()?.let { received += it.kind() }
        }
    }

    override fun close() {
        // Each dispose is wrapped, so one failing connection doesn't stop the rest. shutdownNow
        // then interrupts any negotiation still blocked on work.
        connections.values.forEach { runCatching { it.pc.dispose() } }
        connections.clear()
        socket.close()
        work.shutdownNow()
    }
}

/**
 * Returns null when the key is missing, when the value is not a primitive, or when it is JSON
 * null.
 */
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Turns WebRTC's callback API into a blocking call. It returns the created description, throws on
 * onCreateFailure, and throws a TimeoutException after 10 s.
 */
private fun PeerConnection.create(offer: Boolean): SessionDescription {
    val result = CompletableFuture<SessionDescription>()
    val observer = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) { result.complete(description) }
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) { result.completeExceptionally(IllegalStateException(error)) }
        override fun onSetFailure(error: String) = Unit
    }
    if (offer) createOffer(observer, MediaConstraints()) else createAnswer(observer, MediaConstraints())
    return result.get(10, TimeUnit.SECONDS)
}

/**
 * Applies a local or remote description and returns only once onSetSuccess fires. onSetFailure or
 * a 10 s timeout throws instead.
 */
private fun PeerConnection.set(description: SessionDescription, local: Boolean) {
    val result = CompletableFuture<Unit>()
    val observer = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() { result.complete(Unit) }
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) { result.completeExceptionally(IllegalStateException(error)) }
    }
    if (local) setLocalDescription(observer, description) else setRemoteDescription(observer, description)
    result.get(10, TimeUnit.SECONDS)
}
