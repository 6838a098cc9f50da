// Host stand-in for the native WebRTC engine (see RtcStandIn.kt): the Robolectric shadow of
// org.webrtc.PeerConnection. It keeps the JSEP state (signaling state, local and remote
// descriptions, transceivers in unified plan), writes offers and answers as SDP text, gathers one
// host candidate per ICE credentials, and connects once it and the peer connection named by a
// remote candidate hold each other's descriptions: then both report CHECKING/CONNECTING and
// CONNECTED. Closing one reports DISCONNECTED to the other. Every call's work and every observer
// callback run on the engine's signaling thread, as with the native engine.
package ru.welvetec.stub.host.webrtc

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnection.SignalingState
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowWebRtcPeerConnection {
    private var observer: PeerConnection.Observer? = null
    private val port = RtcStandIn.port()
    private val fingerprint = RtcStandIn.fingerprint()
    private val sessionId = RtcStandIn.sessionId()
    private var version = 1L
    private var ufrag = RtcStandIn.token(4)
    private var pwd = RtcStandIn.token(24)
    private var restart = false
    private var gatheredUfrag: String? = null

    private var signaling = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private var connection = PeerConnectionState.NEW
    private var closed = false

    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    /** Descriptions of the last stable state, restored by a rollback. */
    private var stableLocal: SessionDescription? = null
    private var stableRemote: SessionDescription? = null
    private var remoteSdp: Sdp? = null
    private val transceivers = ArrayList<Transceiver>()
    private var nextMid = 0
    private var negotiationNeeded = false
    private val remoteCandidates = LinkedHashSet<Int>()
    private val streams = HashMap<String, MediaStream>()
    private var peerPort: Int? = null

    @Implementation
    fun __constructor__(nativePeerConnection: Long) = Unit

    internal fun open(observer: PeerConnection.Observer) {
        this.observer = observer
        RtcStandIn.connections[port] = this
    }

    // ---- descriptions ---------------------------------------------------------------------------

    @Implementation
    fun getLocalDescription(): SessionDescription? = RtcStandIn.call { local }

    @Implementation
    fun getRemoteDescription(): SessionDescription? = RtcStandIn.call { remote }

    @Implementation
    fun signalingState(): SignalingState = RtcStandIn.call { signaling }

    @Implementation
    fun iceConnectionState(): IceConnectionState = RtcStandIn.call { ice }

    @Implementation
    fun connectionState(): PeerConnectionState = RtcStandIn.call { connection }

    /**
     * Media constraints are ignored, so an IceRestart constraint does nothing here, unlike the
     * native engine, which restarts ICE when that constraint is set; only restartIce() brings new
     * credentials into this offer.
     */
    @Implementation
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints?) = RtcStandIn.post {
        if (closed) return@post sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.")
        if (restart || local == null && remote == null) credentials()
        restart = false
        negotiationNeeded = false
        transceivers.filter { it.mid == null && !it.stopped }.forEach { it.mid = newMid() }
        val sections = transceivers.filter { !it.stopped && it.mid != null }.map { section(it, it.direction.sdp()) }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(sections, "actpass")))
    }

    /**
     * Media constraints are ignored here as well, unlike the native engine, which reads
     * offer/answer options from them.
     */
    @Implementation
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints?) = RtcStandIn.post {
        val offer = remoteSdp
        if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
            return@post sdpObserver.onCreateFailure("CreateAnswer failed because remote_description is not an offer")
        }
        val sections = offer.sections.map { offered ->
            val transceiver = transceivers.first { it.mid == offered.mid }
            val direction = when {
                transceiver.sending && offered.receives -> if (offered.sends) "sendrecv" else "sendonly"
                offered.sends -> "recvonly"
                else -> "inactive"
            }
            section(transceiver, direction)
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(sections, "active")))
    }

    @Implementation
    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = RtcStandIn.post {
        // Only offers, answers and rollbacks are accepted; a provisional answer gets a failure,
        // while the native engine accepts a pranswer as a local description.
        val error = when (description.type) {
            SessionDescription.Type.ROLLBACK -> rollback(local = true)
            SessionDescription.Type.OFFER -> when {
                closed || signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_LOCAL_OFFER ->
                    "Failed to set local offer sdp: Called in wrong state: ${signaling.name.lowercase()}"
                Sdp.parse(description.description)?.ufrag.let { it != null && it != ufrag } ->
                    "Failed to set local offer sdp: not an offer of this peer connection"
                else -> {
                    if (signaling == SignalingState.STABLE) stableLocal = local
                    local = description
                    signal(SignalingState.HAVE_LOCAL_OFFER)
                    null
                }
            }
            SessionDescription.Type.ANSWER -> when {
                closed || signaling != SignalingState.HAVE_REMOTE_OFFER ->
                    "Failed to set local answer sdp: Called in wrong state: ${signaling.name.lowercase()}"
                else -> {
                    local = description
                    stable()
                    null
                }
            }
            else -> "Failed to set local ${description.type.canonicalForm()} sdp: not supported"
        }
        if (error != null) return@post sdpObserver.onSetFailure(error)
        sdpObserver.onSetSuccess()
        gather()
        evaluate()
    }

    @Implementation
    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = RtcStandIn.post {
        if (description.type == SessionDescription.Type.ROLLBACK) {
            val error = rollback(local = false)
            return@post if (error == null) sdpObserver.onSetSuccess() else sdpObserver.onSetFailure(error)
        }
        val parsed = Sdp.parse(description.description)
        val kind = description.type.canonicalForm()
        val error = when {
            closed -> "Failed to set remote $kind sdp: Called when PeerConnection is closed."
            parsed == null -> "Failed to set remote $kind sdp: Failed to parse SessionDescription."
            description.type == SessionDescription.Type.OFFER && signaling != SignalingState.STABLE &&
                signaling != SignalingState.HAVE_REMOTE_OFFER ->
                "Failed to set remote offer sdp: Called in wrong state: ${signaling.name.lowercase()}"
            description.type == SessionDescription.Type.ANSWER && signaling != SignalingState.HAVE_LOCAL_OFFER ->
                "Failed to set remote answer sdp: Called in wrong state: ${signaling.name.lowercase()}"
            description.type == SessionDescription.Type.ANSWER &&
                parsed.sections.map { it.mid } != Sdp.parse(local!!.description)!!.sections.map { it.mid } ->
                "Failed to set remote answer sdp: The order of m-lines in answer doesn't match order in offer."
            // A provisional answer is refused here too; the native engine accepts a remote
            // pranswer and moves to a have-remote-pranswer signaling state.
            description.type != SessionDescription.Type.OFFER && description.type != SessionDescription.Type.ANSWER ->
                "Failed to set remote $kind sdp: not supported"
            else -> null
        }
        if (error != null || parsed == null) return@post sdpObserver.onSetFailure(error ?: "")
        if (description.type == SessionDescription.Type.OFFER) {
            if (signaling == SignalingState.STABLE) {
                stableLocal = local
                stableRemote = remote
            }
            // A changed ufrag is an ICE restart: this side answers with new credentials.
            if (remoteSdp?.ufrag != null && remoteSdp?.ufrag != parsed.ufrag) credentials()
            associate(parsed)
            remote = description
            remoteSdp = parsed
            signal(SignalingState.HAVE_REMOTE_OFFER)
        } else {
            remote = description
            remoteSdp = parsed
            stable()
        }
        sdpObserver.onSetSuccess()
        receive(parsed)
        evaluate()
    }

    @Implementation
    fun restartIce() = RtcStandIn.post {
        restart = true
        needNegotiation()
    }

    // ---- ICE ------------------------------------------------------------------------------------

    @Implementation
    fun addIceCandidate(candidate: IceCandidate): Boolean = RtcStandIn.call {
        val description = remoteSdp
        val (candidatePort, candidateUfrag) = Candidates.parse(candidate.sdp) ?: return@call false
        // The native engine refuses candidates before a remote description, and ones of other
        // ICE credentials.
        if (closed || description == null || candidateUfrag != null && candidateUfrag != description.ufrag) return@call false
        remoteCandidates += candidatePort
        RtcStandIn.post { evaluate() }
        true
    }

    /** Gathers this side's host candidate once per ICE credentials. */
    private fun gather() {
        val description = local ?: return
        if (gatheredUfrag == ufrag || Sdp.parse(description.description)?.sections.isNullOrEmpty()) return
        gatheredUfrag = ufrag
        val mid = Sdp.parse(description.description)!!.sections.first().mid
        observer?.onIceGatheringChange(IceGatheringState.GATHERING)
        // Only one host candidate is reported, on the first m-section's mid with index 0, unlike
        // the native engine, which gathers a candidate per network interface and, with STUN or
        // TURN servers configured, reflexive and relay candidates too.
        observer?.onIceCandidate(IceCandidate(mid, 0, Candidates.host(port, ufrag)))
        observer?.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    /**
     * The connectivity check: a remote candidate names an open peer connection whose local ICE
     * credentials are this one's remote ones and the other way round, both in a stable state.
     */
    private fun evaluate() {
        if (closed || connection == PeerConnectionState.CONNECTED || signaling != SignalingState.STABLE) return
        val mine = remoteSdp?.ufrag ?: return
        if (gatheredUfrag == null) return
        for (candidatePort in remoteCandidates) {
            val other = RtcStandIn.connections[candidatePort] ?: continue
            if (other.closed || other.signaling != SignalingState.STABLE || other.ufrag != mine || other.remoteSdp?.ufrag != ufrag) continue
            connected(other.port)
            other.connected(port)
            return
        }
    }

    private fun connected(peer: Int) {
        if (connection == PeerConnectionState.CONNECTED) return
        peerPort = peer
        // No connectivity checks are run: the states step straight through CHECKING and CONNECTING
        // to CONNECTED in one task, with no timing or failure path as in the native engine.
        iceState(IceConnectionState.CHECKING)
        connectionState(PeerConnectionState.CONNECTING)
        iceState(IceConnectionState.CONNECTED)
        connectionState(PeerConnectionState.CONNECTED)
    }

    private fun iceState(state: IceConnectionState) {
        ice = state
        observer?.onIceConnectionChange(state)
        observer?.onStandardizedIceConnectionChange(state)
    }

    private fun connectionState(state: PeerConnectionState) {
        connection = state
        observer?.onConnectionChange(state)
    }

    // ---- tracks ---------------------------------------------------------------------------------

    @Implementation
    fun getTransceivers(): List<RtpTransceiver> = RtcStandIn.call { transceivers.map { it.handle } }

    @Implementation
    fun getSenders(): List<RtpSender> = RtcStandIn.call { transceivers.filter { !it.stopped }.map { it.sender } }

    @Implementation
    fun getReceivers(): List<RtpReceiver> = RtcStandIn.call { transceivers.filter { !it.stopped }.map { it.receiver } }

    @Implementation
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = RtcStandIn.call {
        check(!closed) { "PeerConnection is closed." }
        val kind = if (track is VideoTrack) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        check(transceivers.none { Shadow.extract<ShadowWebRtcRtpSender>(it.sender).track === track }) { "Sender already exists for track." }
        // An unused transceiver of the same kind (one a remote offer created) takes the track.
        val reused = transceivers.firstOrNull { it.kind == kind && !it.stopped && !it.sending && it.mid != null }
        val transceiver = reused ?: newTransceiver(kind, mid = null)
        Shadow.extract<ShadowWebRtcRtpSender>(transceiver.sender).apply {
            this.track = track
            this.streams = streamIds.toList()
        }
        // Taking a transceiver of the offer being answered needs no new negotiation.
        if (reused == null || signaling != SignalingState.HAVE_REMOTE_OFFER) needNegotiation()
        transceiver.sender
    }

    @Implementation
    fun removeTrack(sender: RtpSender): Boolean = RtcStandIn.call {
        val shadow = Shadow.extract<ShadowWebRtcRtpSender>(sender)
        if (closed || transceivers.none { it.sender === sender } || shadow.track == null) return@call false
        shadow.track = null
        needNegotiation()
        true
    }

    private fun newTransceiver(kind: MediaStreamTrack.MediaType, mid: String?): Transceiver {
        val name = if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"
        val index = RtcStandIn.handle()
        val received: MediaStreamTrack =
            if (name == "audio") AudioTrack(RtcStandIn.handle()) else VideoTrack(RtcStandIn.handle())
        ShadowWebRtcPeerConnectionFactory.track(received, "remote-$name-$index")
        val transceiver = Transceiver(
            kind,
            ShadowWebRtcRtpSender.create("sender-$index", null, emptyList()),
            ShadowWebRtcRtpReceiver.create("receiver-$index", received),
        )
        transceiver.mid = mid
        transceivers += transceiver
        return transceiver
    }

    /** Ties each m-section of a remote offer to a transceiver, creating the ones it lacks. */
    private fun associate(offer: Sdp) {
        for (section in offer.sections) {
            if (transceivers.any { it.mid == section.mid }) continue
            val kind = if (section.kind == "audio") MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO else MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            val unassociated = transceivers.firstOrNull { it.kind == kind && it.mid == null && !it.stopped }
            if (unassociated != null) unassociated.mid = section.mid else newTransceiver(kind, section.mid)
            nextMid = maxOf(nextMid, (section.mid.toIntOrNull() ?: -1) + 1)
        }
    }

    /** Reports the tracks the remote side starts or stops sending with [description]. */
    private fun receive(description: Sdp) {
        for (section in description.sections) {
            val transceiver = transceivers.firstOrNull { it.mid == section.mid } ?: continue
            val streamIds = section.msid.map { it.first }.ifEmpty { if (section.sends) listOf("-") else emptyList() }
            if (section.sends && (!transceiver.receiving || transceiver.remoteStreams != streamIds)) {
                transceiver.receiving = true
                transceiver.remoteStreams = streamIds
                val track = Shadow.extract<ShadowWebRtcRtpReceiver>(transceiver.receiver).track!!
                val mediaStreams = streamIds.map { id ->
                    streams.getOrPut(id) { ShadowWebRtcMediaStream.create(id) }.also { stream ->
                        when (track) {
                            is AudioTrack -> if (track !in stream.audioTracks) stream.audioTracks.add(track)
                            is VideoTrack -> if (track !in stream.videoTracks) stream.videoTracks.add(track)
                        }
                    }
                }
                observer?.onAddTrack(transceiver.receiver, mediaStreams.toTypedArray())
                observer?.onTrack(transceiver.handle)
            } else if (!section.sends && transceiver.receiving) {
                transceiver.receiving = false
                val track = Shadow.extract<ShadowWebRtcRtpReceiver>(transceiver.receiver).track
                transceiver.remoteStreams.forEach { id ->
                    streams[id]?.let { stream -> stream.audioTracks.remove(track); stream.videoTracks.remove(track) }
                }
                transceiver.remoteStreams = emptyList()
                observer?.onRemoveTrack(transceiver.receiver)
            }
        }
    }

    // ---- state ----------------------------------------------------------------------------------

    private fun credentials() {
        ufrag = RtcStandIn.token(4)
        pwd = RtcStandIn.token(24)
    }

    private fun newMid(): String = (nextMid++).toString()

    private fun section(transceiver: Transceiver, direction: String): SdpSection {
        val sender = Shadow.extract<ShadowWebRtcRtpSender>(transceiver.sender)
        val track = sender.track
        val msid = if (track == null || direction == "recvonly" || direction == "inactive") emptyList()
        else sender.streams.ifEmpty { listOf("-") }.map { it to Shadow.extract<ShadowWebRtcMediaStreamTrack>(track).id }
        return SdpSection(transceiver.kindName, transceiver.mid!!, direction, msid)
    }

    private fun sdp(sections: List<SdpSection>, setup: String): String =
        Sdp(sessionId, version++, ufrag, pwd, setup, sections).text(fingerprint)

    private fun RtpTransceiver.RtpTransceiverDirection.sdp() = when (this) {
        RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "sendrecv"
        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
        else -> "inactive"
    }

    private fun signal(state: SignalingState) {
        if (signaling == state) return
        signaling = state
        observer?.onSignalingChange(state)
    }

    private fun stable() {
        stableLocal = local
        stableRemote = remote
        signal(SignalingState.STABLE)
        negotiationNeeded = restart || changedSinceNegotiated()
        if (negotiationNeeded) fireNegotiationNeeded()
    }

    /** A transceiver without an m-section yet, or one whose sending differs from what was negotiated. */
    private fun changedSinceNegotiated(): Boolean {
        val negotiated = local?.let { Sdp.parse(it.description) }?.sections.orEmpty().associateBy { it.mid }
        return transceivers.any { !it.stopped && (it.mid == null || negotiated[it.mid]?.sends != it.sending) }
    }

    private fun rollback(local: Boolean): String? {
        val expected = if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        if (signaling != expected) return "Failed to set ${if (local) "local" else "remote"} rollback sdp: Called in wrong state: ${signaling.name.lowercase()}"
        this.local = stableLocal
        remote = stableRemote
        remoteSdp = stableRemote?.let { Sdp.parse(it.description) }
        signal(SignalingState.STABLE)
        negotiationNeeded = restart || changedSinceNegotiated()
        if (negotiationNeeded) fireNegotiationNeeded()
        return null
    }

    private fun needNegotiation() {
        negotiationNeeded = true
        if (signaling == SignalingState.STABLE) fireNegotiationNeeded()
    }

    /** Fired later, and only if no offer has been made meanwhile. */
    private fun fireNegotiationNeeded() = RtcStandIn.post {
        if (!closed && negotiationNeeded && signaling == SignalingState.STABLE) observer?.onRenegotiationNeeded()
    }

    @Implementation
    fun close() = RtcStandIn.call { shut() }

    @Implementation
    fun dispose() = RtcStandIn.call {
        shut()
        // Only receivers are disposed here, unlike the real dispose, which also disposes local
        // streams, senders and transceivers before freeing the native connection.
        transceivers.forEach { it.receiver.dispose() }
        observer = null
    }

    private fun shut() {
        if (closed) return
        closed = true
        RtcStandIn.connections.remove(port)
        signaling = SignalingState.CLOSED
        ice = IceConnectionState.CLOSED
        connection = PeerConnectionState.CLOSED
        // Without consent from this side the other one loses its connection.
        peerPort?.let { RtcStandIn.connections[it] }?.takeIf { it.peerPort == port }?.let { other ->
            RtcStandIn.post { other.lost() }
        }
    }

    private fun lost() {
        if (closed || connection != PeerConnectionState.CONNECTED) return
        peerPort = null
        iceState(IceConnectionState.DISCONNECTED)
        connectionState(PeerConnectionState.DISCONNECTED)
    }
}
