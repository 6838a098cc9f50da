/*
 * Keeps the one app-wide voice channel session and exposes everything the UI shows through a
 * single StateFlow of VoiceUiState. join bumps the join counter, records owner and
 * accountGeneration, waits for the foreground service, creates media, fetches ICE servers and then
 * connect sends voice:join and offers to each peer the acknowledgement lists. Incoming socket
 * events reach handle, which answers offers, applies answers and ICE candidates, and updates
 * roster, watch-together and shared-music state. Coroutines run on the work job through
 * launchVoice and recheck current(generation) after suspending, so results of an earlier join or
 * another account are dropped. leave notifies the server and drop tears down peers, media,
 * capture, playback, routing, audio focus and the service, keeping only the music library.
 */
package ru.welvetec.android.ui.voice

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SessionDescription
import androidx.media3.exoplayer.ExoPlayer
import retrofit2.Retrofit
import ru.welvetec.android.ui.call.CommunicationRouting
import ru.welvetec.android.ui.call.DirectCallMedia
import ru.welvetec.android.ui.call.DirectCallSession
import ru.welvetec.android.ui.call.RouteOwner
import ru.welvetec.android.ui.call.closeMedia
import ru.welvetec.core.data.MusicRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.network.auth.withAccount
import ru.welvetec.core.network.socket.WelveTecSocket

/**
 * The voice channel this device is in: a mesh of one WebRTC peer connection per peer socket,
 * signalled over the socket (`voice:*`), with camera and screen share, watch-together
 * (`watch:*`) and shared music (`voice-music:*`).
 *
 * Each join gets a new [epoch]; work started for a join does nothing once [current] no longer
 * holds for that epoch. The newcomer offers to the peers already in the channel.
 */
@Singleton
class VoiceSession @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val session: SessionRepository,
    internal val socket: WelveTecSocket,
    private val directCall: Provider<DirectCallSession>,
    retrofit: Retrofit,
    private val musicRepository: MusicRepository,
    private val audioPreferences: ParticipantAudioPreferences,
    val routing: CommunicationRouting,
) {
    /**
     * SupervisorJob keeps the init collectors alive when a child fails; every coroutine here is
     * launched on the main dispatcher.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val turn: TurnApi = retrofit.create(TurnApi::class.java)
    internal val watchApi: VoiceWatchApi = retrofit.create(VoiceWatchApi::class.java)

    /**
     * The single mutable source of UI state; drop replaces it wholesale with a fresh VoiceUiState.
     */
    internal val _state = MutableStateFlow(VoiceUiState())
    val state: StateFlow<VoiceUiState> = _state.asStateFlow()

    /** The account in the channel; null while not in one. */
    var owner: String? = null
        private set
    /**
     * The session generation captured at join; current passes it to session.isCurrent, so
     * switching accounts invalidates all work of the old join.
     */
    internal var accountGeneration = 0L
        private set
    /**
     * Only ever increases; epoch takes its next value on each join. For example, the first join
     * gives epoch 1, and a later join gives epoch 2, so any coroutine still holding 1 fails
     * current. drop does not reset epoch, but it clears owner, which also makes current false.
     */
    private var epochs = 0L
    internal var epoch = 0L
        private set
    /**
     * Peers keyed by remote socket id, iterated in insertion order; createPeer closes any peer it
     * replaces for the same socket id.
     */
    internal val peers = linkedMapOf<String, Peer>()
    /**
     * Replaced on each join so a completion meant for an earlier join cannot satisfy this one;
     * completed only through serviceReady with a matching key and cancelled by drop.
     */
    internal var foregroundReady = CompletableDeferred<Unit>()
    internal var screenCapture: RtcScreenCapture? = null
        private set
    /**
     * Highest watch sequence seen or sent; sendWatch numbers outgoing states above it, and it
     * returns to 0 when watching stops or the channel is dropped.
     */
    internal var watchSequence = 0L
    /**
     * On a shared-playback error, the callback sets ERROR_SHARED in the state.
     */
    internal val shared = VoiceSharedPlayback(context) {
        _state.update { it.copy(error = VoiceViewModel.ERROR_SHARED) }
    }

    /**
     * Null whenever no shared watch player exists.
     */
    val watchPlayer: ExoPlayer? get() = shared.watchPlayer
    /**
     * Null until join has created media, and again after drop.
     */
    val eglContext: EglBase.Context? get() = media?.egl?.eglBaseContext

    private var media: DirectCallMedia? = null
    private var selfSocketId: String? = null
    private var resumeKey: String? = null
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * ICE candidates that arrived before the remote description was set, keyed by sender socket
     * id; flushIce applies them once a description is in place. They are cleared on peer-left,
     * recover and drop.
     */
    private val pendingIce = mutableMapOf<String, MutableList<IceCandidate>>()
    /**
     * Volumes set during this session; they take precedence over stored preferences in
     * listenerAudio and are cleared by drop.
     */
    private val liveAudio = mutableMapOf<String, ParticipantAudio>()
    /**
     * The key handed out by requestScreenShare; consent is only acted on while it matches, and it
     * is cleared once the projection starts, fails or the share stops.
     */
    private var projectionKey: VoiceSessionKey? = null
    private var focus: AudioFocusRequest? = null
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Parent of all join work, a child of the scope's job; drop cancels it and creates a new one,
     * which stops join coroutines while the init collectors keep running.
     */
    private var work = SupervisorJob(scope.coroutineContext[Job])
    /**
     * Numbers each call to disconnected so that only the latest reconnect timer may drop the
     * channel.
     */
    private var reconnectAttempt = 0L

    /** Audio received from one peer; audio that shares a stream with video is screen audio. */
    internal data class ReceivedAudio(
        val track: AudioTrack,
        val streamIds: Set<String>,
        val withVideo: Boolean,
    )

    /** One peer socket in the channel and the connection to it. */
    internal inner class Peer(
        val socketId: String,
        val userId: String,
        val pc: PeerConnection,
        val observer: PeerObserver,
    ) {
        /**
         * Set and read outside this class; the state's connectedPeers count is derived from it.
         */
        var connected = false
        val audioTracks = mutableMapOf<String, ReceivedAudio>()
        /** Stream ids of each received video track, by receiver id. */
        val videoStreams = mutableMapOf<String, Set<String>>()
        /**
         * True while this device runs an offer or answer for the peer; offer skips the peer while
         * it is set.
         */
        var negotiating = false
        /**
         * Guards addLocalTracks, which both the offering path in connect and the answering path in
         * handle call.
         */
        var tracksAdded = false
        var cameraSender: RtpSender? = null
        var screenSender: RtpSender? = null

        /**
         * Audio counts as screen audio if its receiver reported video, or if any of its stream ids
         * also belongs to a received video track. For example, audio on stream screen-u1 next to
         * video on screen-u1 is screen audio, while microphone audio on voice-u1 is not.
         */
        fun isScreen(audio: ReceivedAudio): Boolean =
            audio.withVideo || videoStreams.values.any { streams -> streams.any { it in audio.streamIds } }

        /** Applies this user's volumes, or silence while deafened, to every received audio. */
        fun applyAudio() {
            // Per-user gain from live or stored preferences, with a separate value for screen
            // audio.
            val preferences = listenerAudio(userId)
            val deafened = _state.value.deafened
            audioTracks.values.forEach { received ->
                val gain = if (deafened) 0.0 else preferences.gain(isScreen(received))
                // A failure setting one track's volume does not stop the remaining tracks from
                // being set.
                runCatching { received.track.setVolume(gain) }
            }
        }

        fun close() {
            // Dispose errors are ignored so that teardown loops over every peer.
            runCatching { pc.dispose() }
        }
    }

    init {
        // Socket events go to the event handler for the whole lifetime of this singleton, not only
        // while joined.
        scope.launch { socket.events.collect(VoiceSessionEventHandler(this@VoiceSession)) }
        scope.launch { socket.state.collect(VoiceSessionStateWatcher(this@VoiceSession)) }
        scope.launch { session.accountId.collect(VoiceSessionAccountWatcher(this@VoiceSession)) }
        // An account change launches the stale-session leave on the scope, outside the join's work
        // job.
        session.onAccountChanged { scope.launch { VoiceSessionLeaveStale(this@VoiceSession).execute() } }
    }

    /** True while [generation] is the current join of the account that joined. */
    fun current(generation: Long): Boolean {
        // With no owner nothing is current, even if the generation equals epoch.
        val account = owner ?: return false
        return generation == epoch && session.isCurrent(account, accountGeneration)
    }

    /** The key of the current join, or null when not in a channel. */
    fun currentKey(): VoiceSessionKey? {
        val account = owner ?: return null
        val channel = _state.value.channel?.id ?: return null
        // The key bundles account, account generation, epoch and channel, so it changes whenever
        // any of them does.
        return VoiceSessionKey(account, accountGeneration, epoch, channel)
    }

    /**
     * Requires both a live epoch and full key equality, so a key from another channel or account
     * does not match.
     */
    fun matches(key: VoiceSessionKey): Boolean = current(key.sessionEpoch) && key == currentKey()

    /** Joins [channel] of group [chatId]; [resumeKey] continues a place the server kept, as after a move. */
    fun join(chatId: String, channel: Channel, resumeKey: String? = null) {
        // Without a signed-in self id the call does nothing.
        val self = session.selfId ?: return
        // A running direct call blocks joining and reports the error instead.
        if (directCall.get().state.value != null) {
            _state.update { it.copy(error = "@voice-call-active") }
            return
        }
        val previous = _state.value
        // Joining the channel already joined, without a resume key, is a no-op; a resume key
        // forces a rejoin of the same channel.
        if (owner != null && previous.channel?.id == channel.id && resumeKey == null) return
        if (owner != null) {
            // A move keeps our place on the server, so the old channel is not left there.
            if (resumeKey == null) leave() else drop(null)
        }
        owner = self
        accountGeneration = session.generation
        // Assigned before anything is launched, so all work below is bound to this join's epoch.
        epoch = ++epochs
        this.resumeKey = resumeKey
        // A new deferred for this join, so the wait below cannot be satisfied by an earlier
        // completion.
        foregroundReady = CompletableDeferred()
        val generation = epoch
        // The state is rebuilt from scratch, keeping only deafened and the library; the previous
        // library is used when the repository's is still empty.
        _state.value = refreshVoiceChannel(
            VoiceUiState(
                chatId = chatId,
                selfId = self,
                joining = true,
                muted = false,
                deafened = previous.deafened,
                library = musicRepository.library.value.ifEmpty { previous.library },
            ),
            channel,
        )
        // A routing start failure is ignored and the join continues.
        runCatching { routing.start(RouteOwner.Channel) }
        requestAudioFocus(generation)
        // The foreground service is started with this join's key; serviceReady completes
        // foregroundReady only for a key that matches.
        currentKey()?.let { VoiceSessionService.start(context, it) }
        launchVoice(generation) {
            // Waits at most FOREGROUND_TIMEOUT (10 s); a timeout gives null and leaves with
            // ERROR_BACKGROUND before any media is created.
            val ready = withTimeoutOrNull(FOREGROUND_TIMEOUT) { VoiceSessionForegroundWait(this@VoiceSession).execute() }
            if (ready == null) return@launchVoice leave(VoiceViewModel.ERROR_BACKGROUND)
            // Media is only created after the foreground wait, and is released again by drop.
            media = DirectCallMedia(context)
            applyMicrophone()
            // TURN credentials are fetched under this account and generation; any failure falls
            // back to an empty list, so connection goes ahead without ICE servers instead of
            // leaving.
            iceServers = runCatching {
                val credentials = withAccount(self, accountGeneration) { VoiceSessionCredentialsFetch(this).execute() }
                listOf(
                    PeerConnection.IceServer.builder(credentials.urls)
                        .setUsername(credentials.username)
                        .setPassword(credentials.credential)
                        .createIceServer(),
                )
            }.getOrDefault(emptyList())
            connect(generation)
        }
    }

    /** Sends voice:join and offers to every peer the acknowledgement names. */
    private suspend fun connect(generation: Long) {
        val channel = _state.value.channel ?: return
        val self = owner ?: return
        // The acknowledgement must be a JSON object; any other reply becomes null and is treated
        // as a failed join.
        val ack = socket.emitWithAck("voice:join", VoiceProtocol.join(channel.id, resumeKey), owner = self) as? JsonObject
        // Rechecked after the suspending emit, since a leave or new join may have happened
        // meanwhile.
        if (!current(generation)) return
        val socketId = ack?.text("socketId")
        if (ack == null || ack["error"] != null || socketId.isNullOrBlank()) return leave(VoiceViewModel.ERROR_JOIN)
        selfSocketId = socketId
        // A new resume key from the server replaces the old one; without one, the previous key is
        // kept.
        resumeKey = ack.text("resumeKey") ?: resumeKey
        _state.update {
            // The acknowledgement is read as a voice:roster event to fill in the participants.
            it.copy(
                joined = true,
                joining = false,
                reconnecting = false,
                error = null,
                participants = voiceRosterEvent(it.participants, "voice:roster", ack),
            )
        }
        publishSelf()
        // Asks the channel for its visual, watch and music state; the replies come back as events
        // through handle.
        socket.emit("voice:visual-request", buildJsonObject { put("chatId", _state.value.chatId) })
        socket.emit("watch:request", buildJsonObject { put("channelId", channel.id) })
        socket.emit("voice-music:request", buildJsonObject { put("channelId", channel.id) })
        // As the newcomer, this device offers to every listed peer, adding its own tracks first so
        // the offer carries them.
        VoiceProtocol.peers(ack, self).forEach { peer ->
            val created = createPeer(peer.socketId, peer.userId, generation)
            addLocalTracks(created)
            offer(peer.socketId, created, generation)
        }
    }

    private fun createPeer(socketId: String, userId: String, generation: Long): Peer {
        // Throws when media is missing; inside launchVoice, as from connect, that failure leaves
        // the channel with ERROR_MEDIA.
        val created = checkNotNull(media)
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified plan is used, and candidates keep being gathered as the network changes.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val observer = PeerObserver(this, socketId, generation, userId)
        val connection = checkNotNull(created.factory.createPeerConnection(config, observer))
        val peer = Peer(socketId, userId, connection, observer)
        // A peer already stored for this socket id is closed, so two connections never coexist for
        // one socket.
        peers.put(socketId, peer)?.close()
        return peer
    }

    private fun addLocalTracks(peer: Peer) {
        // Only the first call adds tracks; a second call from the other negotiation path does
        // nothing.
        if (peer.tracksAdded) return
        val created = media ?: return
        val self = owner.orEmpty()
        peer.tracksAdded = true
        // Stream ids name the track kind and owner, e.g. voice-u1, camera-u1, screen-u1 for owner
        // u1, which keeps microphone audio apart from video streams when peers classify screen
        // audio.
        peer.pc.addTrack(created.microphone, listOf("voice-$self"))
        val camera = created.camera
        // The camera is only sent when it is currently on, which toggleCamera marks by setting
        // localVideo.
        if (camera != null && _state.value.localVideo != null) {
            peer.cameraSender = peer.pc.addTrack(camera, listOf("camera-$self"))
        }
        screenCapture?.track?.let { peer.screenSender = peer.pc.addTrack(it, listOf("screen-$self")) }
    }

    /** Sends an offer to [socketId] unless a negotiation with it is already running. */
    internal suspend fun offer(socketId: String, peer: Peer, generation: Long) {
        // Skips a peer that is already negotiating, has been replaced in the map, or belongs to a
        // stale join.
        if (peer.negotiating || peers[socketId] !== peer || !current(generation)) return
        // Offers are only started from a stable signalling state.
        if (peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) return
        val channel = _state.value.channel ?: return
        // The flag is cleared in finally, so a failure or cancellation never leaves the peer
        // blocked.
        peer.negotiating = true
        try {
            val description = peer.pc.createSdp(true)
            // Rechecked after creating the SDP, since that suspends and the peer or join may be
            // gone by then.
            if (!current(generation) || peers[socketId] !== peer) return
            peer.pc.setSdp(description, true)
            socket.emit("voice:offer", VoiceProtocol.sdp(channel.id, socketId, "offer", description.description))
        } finally {
            peer.negotiating = false
        }
    }

    private suspend fun renegotiate() {
        // Uses the epoch of the moment; the list copy is needed because offer suspends and the map
        // may change while it runs.
        val generation = epoch
        peers.values.toList().forEach { offer(it.socketId, it, generation) }
    }

    /** Handles one event of the current channel. */
    suspend fun handle(name: String, payload: JsonObject, generation: Long) {
        val channelId = _state.value.channel?.id ?: return
        when (name) {
            "voice:offer" -> {
                val from = payload.text("fromSocketId") ?: return
                // Only an SDP of type offer is accepted; anything else is ignored.
                val description = (payload["sdp"] as? JsonObject)?.takeIf { it.text("type") == "offer" }?.text("sdp")
                    ?: return
                // The user id falls back from fromUserId to userId to the known peer's id; with
                // none of these the offer is ignored.
                val userId = payload.text("fromUserId") ?: payload.text("userId") ?: peers[from]?.userId ?: return
                val peer = peers[from] ?: createPeer(from, userId, generation)
                // With our own offer outstanding, socket ids are compared as strings: self a1
                // against sender b2 keeps ours and ignores theirs, while self c3 rolls back and
                // answers. An unset self id compares as an empty string, so it always keeps its
                // offer.
                if (peer.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                    // Both offered at once: the lower socket id keeps its offer, the other rolls back.
                    if (selfSocketId.orEmpty() < from) return
                    peer.pc.setSdp(SessionDescription(SessionDescription.Type.ROLLBACK, ""), true)
                }
                peer.negotiating = true
                try {
                    peer.pc.setSdp(SessionDescription(SessionDescription.Type.OFFER, description), false)
                    // Added after the remote offer, so the tracks take the offered transceivers.
                    addLocalTracks(peer)
                    // Candidates queued before the remote offer existed are applied now that it is
                    // set.
                    flushIce(peer)
                    val answer = peer.pc.createSdp(false)
                    // Rechecked after creating the answer, which suspends.
                    if (!current(generation) || peers[from] !== peer) return
                    peer.pc.setSdp(answer, true)
                    socket.emit("voice:answer", VoiceProtocol.sdp(channelId, from, "answer", answer.description))
                } finally {
                    peer.negotiating = false
                }
            }
            "voice:answer" -> {
                val from = payload.text("fromSocketId") ?: return
                val peer = peers[from] ?: return
                val description = (payload["sdp"] as? JsonObject)?.takeIf { it.text("type") == "answer" }?.text("sdp")
                    ?: return
                // An answer is only applied while our offer is outstanding; duplicate or late
                // answers are dropped.
                if (peer.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
                peer.pc.setSdp(SessionDescription(SessionDescription.Type.ANSWER, description), false)
                flushIce(peer)
            }
            "voice:ice" -> {
                val from = payload.text("fromSocketId") ?: return
                val value = payload["candidate"] as? JsonObject ?: return
                val candidate = value.text("candidate")?.takeIf(String::isNotBlank) ?: return
                // A missing or non-integer line index defaults to 0.
                val index = (value["sdpMLineIndex"] as? JsonPrimitive)?.intOrNull ?: 0
                val ice = IceCandidate(value.text("sdpMid"), index, candidate)
                val peer = peers[from]
                // Candidates for an unknown peer, or one without a remote description yet, are
                // queued by sender socket id.
                if (peer?.pc?.remoteDescription == null) {
                    pendingIce.getOrPut(from) { mutableListOf() } += ice
                } else {
                    peer.pc.addIceCandidate(ice)
                }
            }
            "voice:peer-joined" -> {
                val userId = payload.text("userId") ?: return
                // A user already in the list is not added again.
                _state.update { state ->
                    if (state.participants.any { it.userId == userId }) state
                    else state.copy(
                        participants = state.participants + ChannelParticipant(
                            userId = userId,
                            username = payload.text("username").orEmpty(),
                            displayName = payload.text("displayName"),
                            avatarUrl = payload.text("avatarUrl"),
                        ),
                    )
                }
            }
            "voice:peer-left" -> {
                val socketId = payload.text("socketId") ?: return
                // The peer's connection and its queued candidates are dropped, and the videos,
                // connected count and screen-audio users are recomputed.
                peers.remove(socketId)?.close()
                pendingIce.remove(socketId)
                _state.update { state ->
                    state.copy(
                        videos = state.videos.filterNot { it.socketId == socketId },
                        connectedPeers = peers.values.count { it.connected },
                        screenAudioUsers = screenAudioUsers(),
                    )
                }
            }
            "voice:roster", "voice:state", "voice:visual-state", "watch:presence" ->
                _state.update { it.copy(participants = voiceRosterEvent(it.participants, name, payload)) }
            "voice:update" ->
                _state.update { it.copy(participants = voiceRosterEvent(it.participants, "voice:state", payload)) }
            "voice:replaced" -> drop(VoiceViewModel.ERROR_REPLACED)
            "voice:kicked" -> drop(VoiceViewModel.ERROR_KICKED)
            "voice:forceMute" -> {
                val target = payload.text("userId")
                // Without forceMuted or muted in the payload, the event counts as a force-mute.
                val forced = payload.bool("forceMuted") ?: payload.bool("muted") ?: true
                // A missing target or our own id applies to this device: muted is forced on, the
                // microphone is disabled and the change is announced.
                if (target == null || target == owner) {
                    _state.update {
                        it.copy(
                            forceMuted = forced,
                            muted = forced || it.muted,
                            error = if (forced) VoiceViewModel.ERROR_FORCE_MUTE else it.error,
                        )
                    }
                    applyMicrophone()
                    publishSelf()
                } else {
                    _state.update { state ->
                        state.copy(participants = state.participants.map {
                            // Any other user only gets the flag in the participant list.
                            if (it.userId == target) it.copy(forceMuted = forced) else it
                        })
                    }
                }
            }
            "watch:state" -> {
                // A null result means the payload does not apply here and is ignored; the sequence
                // only moves forward.
                val next = VoiceSharedProtocol.watch(payload, channelId, _state.value.watch) ?: return
                watchSequence = maxOf(watchSequence, next.seq)
                _state.update { it.copy(watch = next) }
                // Playback follows the new state only when this device is watching.
                if (_state.value.watching) playWatch(next, generation)
            }
            "watch:stop" -> {
                shared.stopWatch()
                watchSequence = 0L
                _state.update { it.copy(watch = null, watching = false) }
            }
            "watch:request" -> if (_state.value.watch?.hostId == owner) publishState()
            "voice-music:state" -> {
                val next = VoiceSharedProtocol.music(payload, channelId, _state.value.music) ?: return
                // This device listens exactly when its owner is in the listener ids.
                val listening = owner in next.listenerIds
                if (listening) shared.music(next) else shared.stopMusic()
                // Deafen silence is reapplied after the player may have changed.
                shared.silence(_state.value.deafened)
                _state.update {
                    it.copy(
                        music = next,
                        listening = listening,
                        participants = voiceRosterEvent(it.participants, name, payload),
                    )
                }
            }
            "voice-music:stop", "voice-music:empty" -> {
                shared.stopMusic()
                _state.update {
                    it.copy(
                        music = null,
                        listening = false,
                        participants = voiceRosterEvent(it.participants, "voice-music:stop", payload),
                    )
                }
            }
        }
    }

    private fun flushIce(peer: Peer) {
        // Removing the list first means each queued candidate is applied once.
        pendingIce.remove(peer.socketId)?.forEach { peer.pc.addIceCandidate(it) }
    }

    /** Users whose screen audio reaches this device. */
    fun screenAudioUsers(): Set<String> =
        peers.values.filter { peer -> peer.audioTracks.values.any(peer::isScreen) }.mapTo(mutableSetOf()) { it.userId }

    /** Leaves the channel, telling the server; [error] is shown afterwards. */
    fun leave(error: String? = null) {
        val state = _state.value
        val channel = state.channel
        // voice:leave is only sent while joined or joining; the local teardown in drop always
        // runs.
        if (owner != null && channel != null && (state.joined || state.joining)) {
            socket.emit("voice:leave", VoiceProtocol.leave(channel.id, resumeKey))
        }
        drop(error)
    }

    /** Leaves on this device only: the server already removed us, or cannot be told. */
    private fun drop(error: String?) {
        // The library survives drop; everything else in the state is reset.
        val library = _state.value.library
        work.cancel()
        // Cancelling and replacing work stops every join coroutine while leaving the scope usable.
        work = SupervisorJob(scope.coroutineContext[Job])
        // Once cancelled, a late serviceReady cannot complete it.
        foregroundReady.cancel()
        peers.values.forEach { it.close() }
        peers.clear()
        pendingIce.clear()
        screenCapture?.close()
        screenCapture = null
        media?.let { closeMedia(it) }
        media = null
        shared.stop()
        // Routing and the service are only ended when a join had set owner; dropping an idle
        // session skips both, which is why owner is cleared only afterwards.
        if (owner != null) routing.end(RouteOwner.Channel)
        focus?.let { audio.abandonAudioFocusRequest(it) }
        focus = null
        if (owner != null) context.stopService(Intent(context, VoiceSessionService::class.java))
        owner = null
        selfSocketId = null
        resumeKey = null
        iceServers = emptyList()
        watchSequence = 0L
        projectionKey = null
        liveAudio.clear()
        _state.value = VoiceUiState(error = error, library = library)
    }

    /** The socket dropped: the channel waits for it to come back, or is left after a while. */
    fun disconnected() {
        val state = _state.value
        // Only the first drop of the socket while joined starts a timer.
        if (!state.joined || state.reconnecting) return
        _state.update { it.copy(reconnecting = true) }
        val generation = epoch
        // A later disconnect invalidates earlier timers. For example, disconnect as attempt 1,
        // reconnect clears reconnecting, disconnect again as attempt 2: when attempt 1's timer
        // fires, 1 differs from 2, so it does nothing.
        val attempt = ++reconnectAttempt
        launchVoice(generation) {
            delay(RECONNECT_TIMEOUT)
            // After RECONNECT_TIMEOUT (30 s) still reconnecting, the channel is dropped locally,
            // since the server cannot be told.
            if (_state.value.reconnecting && attempt == reconnectAttempt) drop(VoiceViewModel.ERROR_DISCONNECTED)
        }
    }

    /** The socket is back: the place is resumed and the connections are built again. */
    fun recover() {
        val generation = epoch
        launchVoice(generation) {
            // The stale-session check runs first; if it ended or replaced the join, nothing is
            // rebuilt.
            VoiceSessionLeaveStale(this).execute()
            if (!current(generation)) return@launchVoice
            // All connections are rebuilt from scratch, and connect sends voice:join again with
            // the kept resume key.
            peers.values.forEach { it.close() }
            peers.clear()
            pendingIce.clear()
            // Videos, connected count and screen-audio users are cleared because every peer was
            // closed.
            _state.update { it.copy(videos = emptyList(), connectedPeers = 0, screenAudioUsers = emptySet()) }
            connect(generation)
        }
    }

    /** A fresh record of the channel from the group screen. */
    fun updateChannel(channel: Channel) {
        // A record for another channel is ignored; the microphone is then set again from the
        // resulting state.
        _state.update { if (it.channel?.id == channel.id) refreshVoiceChannel(it, channel) else it }
        applyMicrophone()
    }

    fun toggleMute() {
        val state = _state.value
        // A force-muted user cannot toggle; unmuting also needs canSpeak, while muting is always
        // allowed.
        if (state.channel == null || state.forceMuted) return
        if (state.muted && state.channel.canSpeak.not()) {
            _state.update { it.copy(error = VoiceViewModel.ERROR_ROLE) }
            return
        }
        _state.update { it.copy(muted = !it.muted) }
        applyMicrophone()
        publishSelf()
    }

    fun toggleDeafen() {
        if (_state.value.channel == null) return
        // Deafening gives every received track zero gain, silences shared playback and also
        // disables the microphone.
        _state.update { it.copy(deafened = !it.deafened) }
        peers.values.forEach { it.applyAudio() }
        shared.silence(_state.value.deafened)
        applyMicrophone()
        publishSelf()
    }

    private fun applyMicrophone() {
        val state = _state.value
        // The microphone is on only when none of muted, deafened or force-muted holds; with no
        // media nothing happens, and join applies it right after creating media.
        media?.microphone?.setEnabled(!state.muted && !state.deafened && !state.forceMuted)
    }

    /** Tells the channel this device's voice and video state. */
    private fun publishSelf() {
        val state = _state.value
        val channel = state.channel ?: return
        if (!state.joined) return
        socket.emit("voice:update", buildJsonObject {
            put("channelId", channel.id)
            // The reported mute includes a force-mute.
            put("muted", state.muted || state.forceMuted)
            put("deafened", state.deafened)
            put("videoOn", state.localVideo != null)
            put("screenShare", state.screenSharing)
        })
    }

    /**
     * Live volumes win; otherwise stored preferences are read for the owner, or the signed-in user
     * when not in a channel.
     */
    fun listenerAudio(userId: String): ParticipantAudio =
        liveAudio[userId] ?: audioPreferences.read(owner ?: session.selfId.orEmpty(), userId)

    /** Applies [audio] for [userId] at once; [save] also stores it. */
    fun updateListenerAudio(userId: String, audio: ParticipantAudio, save: Boolean) {
        // The live value is always set; it is only stored when asked and an account is known.
        // Every peer of that user is updated, since one user can have several sockets.
        liveAudio[userId] = audio
        val account = owner ?: session.selfId
        if (save && account != null) audioPreferences.save(account, userId, audio)
        peers.values.filter { it.userId == userId }.forEach { it.applyAudio() }
    }

    fun toggleCamera() {
        val state = _state.value
        // cameraPending stops a second toggle while the camera is starting.
        if (!state.joined || state.cameraPending) return
        val created = media ?: return
        val self = owner.orEmpty()
        if (state.localVideo == null) {
            _state.update { it.copy(cameraPending = true) }
            // The first use starts the camera; later uses only enable the existing one.
            val started = if (created.camera == null) created.startCamera() else created.setCameraEnabled(true)
            val camera = created.camera
            if (!started || camera == null) {
                _state.update { it.copy(cameraPending = false, error = VoiceViewModel.ERROR_MEDIA) }
                return
            }
            _state.update { it.copy(cameraPending = false, localVideo = camera) }
            // Every peer without a camera sender gets the track; peers created later get it
            // through addLocalTracks.
            peers.values.forEach { peer ->
                if (peer.cameraSender == null) peer.cameraSender = peer.pc.addTrack(camera, listOf("camera-$self"))
            }
        } else {
            created.setCameraEnabled(false)
            peers.values.forEach { peer ->
                peer.cameraSender?.let { sender -> runCatching { peer.pc.removeTrack(sender) } }
                peer.cameraSender = null
            }
            _state.update { it.copy(localVideo = null) }
        }
        publishSelf()
        // Adding or removing tracks needs a new offer to each peer.
        launchVoice(epoch) { renegotiate() }
    }

    /** Starts a screen share request; the key goes with the user's consent. Null when none can start. */
    fun requestScreenShare(): VoiceSessionKey? {
        val state = _state.value
        // Returns null when not joined, already sharing, or a request is already pending.
        if (!state.joined || state.screenSharing || state.screenPending) return null
        val key = currentKey() ?: return null
        projectionKey = key
        _state.update { it.copy(screenPending = true) }
        return key
    }

    /** The consent screen returned for [key]; a null [data] means refused. */
    fun projectionResult(key: VoiceSessionKey?, data: Intent?) {
        val current = currentKey()
        // When consent is rejected, the pending request is only cleared if the key is the
        // outstanding one.
        if (!acceptsProjection(key, current, _state.value.screenPending && key == projectionKey, data != null)) {
            if (key != null && key == projectionKey) projectionFailed(key)
            return
        }
        // The service raises its foreground type to media projection, then calls startProjection.
        VoiceSessionService.project(context, checkNotNull(key), checkNotNull(data))
    }

    fun projectionFailed(key: VoiceSessionKey) {
        if (key != projectionKey) return
        projectionKey = null
        _state.update { it.copy(screenPending = false) }
    }

    fun startProjection(key: VoiceSessionKey, consent: Intent) {
        // Only the outstanding key of the current join is accepted; clearing it makes a repeated
        // call do nothing.
        if (!matches(key) || key != projectionKey) return
        projectionKey = null
        // Without media the request is cleared as failed.
        val created = media ?: return projectionFailed(key)
        val capture = RtcScreenCapture()
        val track = try {
            capture.start(context, consent, created.factory, created.egl.eglBaseContext, "voice-screen") {
                scope.launch { stopProjectionIfCurrent(this@VoiceSession, key, capture) }
            }
        } catch (_: Exception) {
            _state.update { it.copy(screenPending = false, error = VoiceViewModel.ERROR_PROJECTION) }
            return
        }
        screenCapture = capture
        val self = owner.orEmpty()
        // Every existing peer gets the screen track; later peers get it through addLocalTracks.
        peers.values.forEach { peer -> peer.screenSender = peer.pc.addTrack(track, listOf("screen-$self")) }
        _state.update { it.copy(screenSharing = true, screenPending = false) }
        publishSelf()
        launchVoice(epoch) { renegotiate() }
    }

    fun stopScreenShare() {
        projectionKey = null
        val capture = screenCapture
        peers.values.forEach { peer ->
            peer.screenSender?.let { sender -> runCatching { peer.pc.removeTrack(sender) } }
            peer.screenSender = null
        }
        capture?.close()
        screenCapture = null
        _state.update { it.copy(screenSharing = false, screenPending = false) }
        publishSelf()
        // Renegotiation is only needed when a capture was actually running.
        if (capture != null) launchVoice(epoch) { renegotiate() }
    }

    fun serviceReady(key: VoiceSessionKey) {
        // A key from another join leaves the wait untouched.
        if (matches(key)) foregroundReady.complete(Unit)
    }

    /** Starts watching [url] together, as the host. */
    fun startWatch(url: String) {
        val state = _state.value
        // Blank links are ignored; mediaBusy is set before the start runs under the current key.
        if (!state.joined || url.isBlank()) return
        val key = currentKey() ?: return
        _state.update { it.copy(mediaBusy = true) }
        launchVoice(epoch) { runStartWatch(key, url) }
    }

    /** Tells the channel whether this device watches. */
    internal fun publishPresence(watching: Boolean) {
        val channel = _state.value.channel ?: return
        socket.emit("watch:presence", buildJsonObject {
            put("channelId", channel.id)
            put("watching", watching)
        })
    }

    /** Sends the watch state as it plays here. */
    internal fun publishState() {
        val watch = _state.value.watch ?: return
        // Uses the local player's position when one exists, else the position computed from the
        // last state.
        val position = shared.watchPlayer?.currentPosition ?: VoiceSharedProtocol.watchPosition(watch)
        socket.emit("watch:state", VoiceSharedProtocol.watchPayload(watch, position, watch.paused, watchSequence))
    }

    private fun sendWatch(watch: VoiceWatchState, position: Long, paused: Boolean) {
        // The next sequence is above both counters: with watchSequence 4 and watch.seq 6 it
        // becomes 7.
        val seq = maxOf(watchSequence, watch.seq) + 1
        watchSequence = seq
        val now = System.currentTimeMillis()
        // The position is clamped to 0..MAX_POSITION and stamped with the current time.
        val next = watch.copy(positionMs = position.coerceIn(0, VoiceSharedProtocol.MAX_POSITION), paused = paused, at = now, serverAt = now, seq = seq)
        _state.update { it.copy(watch = next) }
        // The local player is synced only while this device watches.
        if (_state.value.watching) shared.syncWatch(next)
        socket.emit("watch:state", VoiceSharedProtocol.watchPayload(next, next.positionMs, paused, seq))
    }

    private suspend fun playWatch(watch: VoiceWatchState, generation: Long) {
        // A true result means the current stream already follows the state, so nothing is resolved
        // again.
        if (shared.syncWatch(watch)) return
        val account = owner ?: return
        val resolved = withAccount(account, accountGeneration) { resolveWatch(this, watch) }
        // Rechecked after resolving, since the join or watching may have ended meanwhile.
        if (!current(generation) || !_state.value.watching) return
        // Picks the same height, else the tallest at most 720, else the first: heights 360 and
        // 1080 with 480 requested give 360.
        val quality = resolved.qualities.firstOrNull { it.height == watch.height }
            ?: resolved.qualities.filter { it.height <= 720 }.maxByOrNull { it.height }
            ?: resolved.qualities.firstOrNull()
            ?: return
        val stream = VoiceSharedProtocol.watchStream(quality.url) ?: return
        // Plays the latest watch state, which may have changed while resolving.
        shared.watch(_state.value.watch ?: watch, stream)
        shared.silence(_state.value.deafened)
    }

    fun toggleWatching() {
        val state = _state.value
        val watch = state.watch ?: return
        if (state.watching) {
            shared.stopWatch()
            _state.update { it.copy(watching = false) }
            publishPresence(false)
        } else {
            _state.update { it.copy(watching = true) }
            publishPresence(true)
            // Captured so playback is skipped if a new join happens meanwhile.
            val generation = epoch
            launchVoice(generation) { playWatch(watch, generation) }
        }
    }

    fun toggleWatchPlayback() {
        val watch = _state.value.watch ?: return
        val position = shared.watchPlayer?.currentPosition ?: VoiceSharedProtocol.watchPosition(watch)
        // Flips paused at the current position.
        sendWatch(watch, position, !watch.paused)
    }

    fun seekWatch(position: Long) {
        val watch = _state.value.watch ?: return
        sendWatch(watch, position, watch.paused)
    }

    fun stopWatch() {
        val channel = _state.value.channel ?: return
        socket.emit("watch:stop", buildJsonObject { put("channelId", channel.id) })
        shared.stopWatch()
        // Stops locally at once, without waiting for the server's watch:stop.
        watchSequence = 0L
        _state.update { it.copy(watch = null, watching = false) }
    }

    /** Loads this account's music library for choosing a track. */
    fun loadMusic() {
        val generation = epoch
        // The cached library is shown at once, then replaced after sync.
        _state.update { it.copy(library = musicRepository.library.value) }
        // Runs on work directly rather than through launchVoice, so a failed sync is ignored and
        // never leaves the channel; outside a channel current is false and the synced library is
        // not shown.
        scope.launch(work) {
            runCatching { musicRepository.sync() }
            if (current(generation)) _state.update { it.copy(library = musicRepository.library.value) }
        }
    }

    /** The host starts (or queues) a track; anyone else suggests it. */
    fun chooseMusic(trackId: String) {
        val state = _state.value
        val channel = state.channel ?: return
        val track = state.library.firstOrNull { it.id == trackId } ?: return
        val music = state.music
        // With no shared music, or as its host, the track is started; otherwise it is only
        // suggested.
        val event = if (music == null || music.hostId == owner) "voice-music:start" else "voice-music:suggest"
        socket.emit(event, buildJsonObject {
            put("channelId", channel.id)
            put("track", buildJsonObject {
                put("id", track.id)
                put("title", track.title)
                put("artist", track.artist)
                put("audioUrl", track.fileUrl)
                track.artworkUrl?.let { put("artworkUrl", it) }
                track.duration?.let { put("duration", it) }
                put("provider", track.provider)
            })
        })
    }

    fun toggleListening() {
        val state = _state.value
        val channel = state.channel ?: return
        val music = state.music ?: return
        val listening = !state.listening
        socket.emit("voice-music:listen", buildJsonObject {
            put("channelId", channel.id)
            put("listening", listening)
        })
        // The local player starts or stops at once, before the server confirms.
        if (listening) shared.music(music) else shared.stopMusic()
        shared.silence(state.deafened)
        _state.update { it.copy(listening = listening) }
    }

    /** The host pauses or resumes the shared track. */
    fun toggleMusicPlayback() {
        val state = _state.value
        val channel = state.channel ?: return
        val music = state.music ?: return
        // Only the host can pause or resume.
        if (music.hostId != owner) return
        val position = shared.musicPlayer?.currentPosition ?: music.positionMs
        socket.emit("voice-music:start", buildJsonObject {
            put("channelId", channel.id)
            put("trackId", music.track.id)
            put("positionMs", position)
            // Resends the same track at the current position with paused flipped.
            put("paused", !music.paused)
        })
    }

    fun musicNext() = emitMusic("voice-music:next")

    fun musicQueue(id: String, remove: Boolean) =
        emitMusic(if (remove) "voice-music:queue-remove" else "voice-music:queue-play") { put("id", id) }

    fun musicReview(id: String, accept: Boolean) = emitMusic("voice-music:review") {
        put("id", id)
        put("accept", accept)
    }

    fun stopMusic() = emitMusic("voice-music:stop")

    /**
     * Every music event carries the channel id; callers add their own fields through write.
     */
    private fun emitMusic(name: String, write: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) {
        val channel = _state.value.channel ?: return
        socket.emit(name, buildJsonObject {
            put("channelId", channel.id)
            write()
        })
    }

    private fun requestAudioFocus(generation: Long) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS) scope.releaseAudioFocus(this@VoiceSession, generation)
            }
            .build()
        focus = request
        audio.requestAudioFocus(request)
    }

    /** Runs join work for [generation]; a failure leaves the channel unless a newer join replaced it. */
    private fun launchVoice(generation: Long, block: suspend () -> Unit) {
        scope.launch(work) {
            // Work for a join that is no longer current never starts.
            if (!current(generation)) return@launch
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure only leaves when this join is still current, so a newer join is not
                // ended by old work.
                if (current(generation)) leave(VoiceViewModel.ERROR_MEDIA)
            }
        }
    }

    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    private companion object {
        /**
         * How long join waits for the foreground service, in milliseconds.
         */
        const val FOREGROUND_TIMEOUT = 10_000L
        /**
         * How long a dropped socket may stay away before the channel is dropped, in milliseconds.
         */
        const val RECONNECT_TIMEOUT = 30_000L
    }
}
