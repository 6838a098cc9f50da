/*
 * Keeps at most one direct call at a time: its UI state in a StateFlow, its socket signalling and
 * its WebRTC connection, all driven on the main thread. Socket events reach handle through
 * collectors started in init, while user actions arrive through start, accept, hangUp and the
 * toggle and share methods. Each call gets a fresh operation number from begin, and every launched
 * job re-checks current(operation) before acting. WebRTC steps pass one at a time through
 * launchRtc's mutex inside the per-call work job. finish tears everything down, sets the state to
 * null and replaces that job for the next call.
 */
package ru.welvetec.android.ui.call

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SessionDescription
import retrofit2.Retrofit
import ru.welvetec.android.R
import ru.welvetec.android.ui.voice.ParticipantAudio
import ru.welvetec.android.ui.voice.ParticipantAudioPreferences
import ru.welvetec.android.ui.voice.RtcScreenCapture
import ru.welvetec.android.ui.voice.TurnApi
import ru.welvetec.android.ui.voice.VoiceSession
import ru.welvetec.android.ui.voice.createSdp
import ru.welvetec.android.ui.voice.setSdp
import ru.welvetec.android.ui.voice.text
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.network.socket.WelveTecSocket

/**
 * The one direct (1:1) call of the app: its state, its signalling over the socket (`call:*` and
 * `screen:*`) and its WebRTC peer connection.
 *
 * Every call gets a new [key]. Work started for a call carries that key as its operation and does
 * nothing once [current] no longer holds for it, so late results never reach a newer call. The
 * participant with the lower user id makes the WebRTC offer.
 */
@Singleton
class DirectCallSession @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val session: SessionRepository,
    internal val socket: WelveTecSocket,
    private val voice: VoiceSession,
    retrofit: Retrofit,
    private val audioPreferences: ParticipantAudioPreferences,
    val routing: CommunicationRouting,
) {
    /** Main.immediate keeps every state change and WebRTC step on the main thread, in order. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val turn: TurnApi = retrofit.create(TurnApi::class.java)

    /**
     * Null means no call; almost every method returns early on null, and finish is the one place
     * that sets it back to null.
     */
    internal val _state = MutableStateFlow<DirectCallUi?>(null)
    val state: StateFlow<DirectCallUi?> = _state.asStateFlow()
    /**
     * Holds only the latest message, so a new error overwrites one the UI has not yet shown.
     */
    private val _error = MutableStateFlow<String?>(null)
    /** A message for the user (a Toast); cleared with [clearError]. */
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Counter behind key; only begin increments it, so keys run 1, 2, 3 and the initial key 0
     * never names a call.
     */
    private var operations = 0L
    /** The current call's operation; unchanged after the call ends, until the next one starts. */
    var key: Long = 0L
        /**
         * Assigned only by begin, which makes each new call's key larger than every earlier one.
         */
        private set
    /** The account the current call belongs to; null without a call. */
    internal var owner: String? = null
        private set
    /**
     * Snapshot of session.generation taken in begin; current and ownsCall compare against it, so
     * switching accounts makes the old call's work stale.
     */
    private var callGeneration = 0L
    /** The account generation a call started now (or the current one) runs under. */
    val accountGeneration: Long
        get() = if (_state.value != null) callGeneration else session.generation
    /** True while the signed-in account is the one that owns the call. */
    internal val ownsCall: Boolean
        get() = owner != null && owner == session.selfId && session.generation == callGeneration

    /**
     * Cleared by begin, finish, rtcConnected and resumeCall.
     */
    internal var reconnecting = false
    /**
     * Last accepted screen snapshot revision, with -1 meaning none yet; handle passes it to
     * screenSnapshot and stores the revision it returns.
     */
    internal var shareRevision = -1L
    /**
     * The call's single pending timer; armTimeout cancels the old one before launching another,
     * and accept and resumeCall cancel it outright.
     */
    internal var timeout: Job? = null
    /**
     * Recreated per call by begin, completed by serviceReady for the matching key, and cancelled
     * by finish.
     */
    internal var foregroundReady = CompletableDeferred<Unit>()

    /**
     * Set only by ensurePeer and cleared only by closePeer.
     */
    internal var pc: PeerConnection? = null
        private set
    /** Identity of the current peer connection's observer; callbacks of replaced ones are ignored. */
    internal var peerToken: Any? = null
        private set
    /**
     * Cleared in closePeer; read by updateScreenAudio and applyListenerAudio to tell microphone
     * from screen audio and to set volumes.
     */
    internal val incomingAudio = mutableMapOf<String, AudioTrack>()
    /**
     * Searched by updateRemoteVideo to pick the peer's camera and shared-screen tracks; cleared in
     * closePeer.
     */
    internal val incomingVideo = mutableMapOf<String, CallVideoTrack<org.webrtc.VideoTrack>>()
    /** Receiver id of the peer's microphone; every other incoming audio is screen audio. */
    internal var microphoneReceiver: String? = null
    /**
     * Set by startProjection only after capture has started; closed and cleared by stopScreenShare
     * and finish.
     */
    internal var screenCapture: RtcScreenCapture? = null
        private set

    /**
     * Created lazily by openMedia and reused by later steps of the same call; closed and dropped
     * in finish.
     */
    private var media: DirectCallMedia? = null
    /**
     * Senders are kept so stopScreenShare can remove the screen track; closePeer forgets both.
     */
    private var cameraSender: RtpSender? = null
    private var screenSender: RtpSender? = null
    /**
     * Id of the screen-share request awaiting consent; consent results carrying any other id are
     * ignored.
     */
    private var pendingShare: String? = null
    /**
     * Marks a media change that still needs an offer; set by renegotiate and consumed by
     * flushScreenChange.
     */
    private var mediaChanged = false
    /**
     * ICE candidates that arrived before a connection or its remote description existed;
     * flushRemoteIce adds the matching ones and empties the list.
     */
    private val pendingIce = mutableListOf<IceCandidate>()
    /**
     * True on the caller's side; answered acts only for the caller, and notice sends only from it.
     */
    private var outgoing = false
    /**
     * elapsedRealtime of the first CONNECTED state; 0 means never connected, which picks "missed"
     * over "completed" and a zero duration.
     */
    private var connectedAt = 0L
    /**
     * The peer's last reported camera flag; it starts true so video shows until the peer reports
     * it off.
     */
    private var remoteCamera = true
    /**
     * Volumes set during this call; while null, applyListenerAudio falls back to the stored ones
     * from listenerAudio.
     */
    private var liveAudio: ParticipantAudio? = null
    /**
     * Serialises launchRtc blocks so suspending WebRTC steps, such as creating or setting
     * descriptions, never interleave.
     */
    private val rtc = Mutex()
    /** Parent of everything launched for the current call; replaced when a call ends. */
    private var work = SupervisorJob(scope.coroutineContext[Job])

    /**
     * The collectors live as long as the singleton's scope, and an account change schedules
     * staleCheck on that scope.
     */
    init {
        scope.launch { socket.events.collect(DirectCallSessionEventCollector(this@DirectCallSession)) }
        scope.launch { socket.state.collect(DirectCallSessionSocketCollector(this@DirectCallSession)) }
        session.onAccountChanged { scope.launch { staleCheck() } }
    }

    fun clearError() {
        _error.value = null
    }

    /** True while [operation] is the current call of the account that owns it. */
    fun current(operation: Long): Boolean {
        // Without an owner there is no call, as after finish, so no operation is current.
        val account = owner ?: return false
        // Example: after call 3 ends and call 4 begins, key is 4, so late work from operation 3
        // fails here; after finish the key stays put, but the null state fails it.
        return operation == key && _state.value != null && session.isCurrent(account, callGeneration)
    }

    /** Whether a permission request made for [operation] under this account may still run. */
    fun acceptsAction(account: String, accountEpoch: Long, operation: Long): Boolean =
        session.isCurrent(account, accountEpoch) && operation == key && (owner == null || owner == account)

    /**
     * Only reports the message; the call itself is left as it is.
     */
    fun permissionDenied() {
        _error.value = context.getString(R.string.call_permission)
    }

    /** Places an audio or a video call into [chatId]. */
    fun start(chatId: String, peer: CallPeer, video: Boolean) {
        // Nothing happens without a signed-in user.
        val self = session.selfId ?: return
        // Only one call may exist; a second start only reports an error.
        if (_state.value != null) {
            _error.value = context.getString(R.string.call_already_active)
            return
        }
        // A call takes the audio route, so a voice channel is left first.
        if (voice.owner != null) voice.leave()
        // begin runs before the state is set, so the state and every job launched below belong to
        // the new key.
        val operation = begin(self, outgoing = true)
        _state.value = DirectCallUi(chatId, peer, video, CallPhase.Preparing, camera = video)
        takeRoute()
        // foreground below waits until serviceReady(operation) completes foregroundReady for this
        // key.
        DirectCallService.start(context, operation)
        launchRtc(operation) {
            // On failure foreground has already hung up, so the step just stops.
            if (!foreground()) return@launchRtc
            openMedia(video)
            // A reply that is not a JSON object is passed on as null.
            val ack = socket.emitWithAck(
                "call:invite",
                DirectCallProtocol.fields(chatId) { put("video", video) },
                owner = self,
            ) as? JsonObject
            // The acknowledgement may arrive after the call ended or was replaced, so the key is
            // checked again before acting on it.
            if (!current(operation)) return@launchRtc
            if (!DirectCallProtocol.succeeded(ack)) {
                // The server's own error text is preferred; otherwise a generic start-failed
                // message is shown.
                val message = DirectCallProtocol.error(ack) ?: context.getString(R.string.call_start_failed)
                finish()
                _error.value = message
                return@launchRtc
            }
            // Dialing starts only once the server has accepted the invite.
            _state.update { it?.copy(phase = CallPhase.Dialing) }
            heartbeat(operation)
            // If neither call:ready nor call:answer arrives in time, the ring timeout fires with
            // the no-answer reason.
            armTimeout(operation, RING_TIMEOUT, R.string.call_no_answer)
        }
    }

    /** Answers the ringing incoming call. */
    fun accept() {
        // Only a call still in the Incoming phase can be accepted, so a second tap does nothing.
        val ui = _state.value ?: return
        if (ui.phase != CallPhase.Incoming) return
        if (voice.owner != null) voice.leave()
        // The ringing call's key, assigned by ring through begin.
        val operation = key
        // Stops the ring timeout, which otherwise would end the call.
        timeout?.cancel()
        DirectCallService.cancelIncoming(context)
        // Leaving the Incoming phase first: the service stops itself for an incoming call.
        _state.update { it?.copy(phase = CallPhase.Connecting, camera = it.video) }
        takeRoute()
        DirectCallService.start(context, operation)
        launchRtc(operation) {
            if (!foreground()) return@launchRtc
            // ui was read before the phase update, so its video flag is the one the invite
            // carried.
            openMedia(ui.video)
            ensurePeer(operation)
            // Tells the caller this side is ready; on the caller this event reaches answered.
            signal("call:ready", ui.chatId) { put("toUserId", ui.peer.id) }
            heartbeat(operation)
            armTimeout(operation, CONNECT_TIMEOUT, R.string.call_connection_lost)
            // Runs as its own job under work, so finish cancels it along with everything else.
            if (offersFirst(ui)) launchCall { negotiateInitially(operation) }
        }
    }

    /** Declines a ringing call; any other call is hung up. */
    fun decline() {
        // Once answered or dialing, declining becomes a hang-up.
        val ui = _state.value ?: return
        if (ui.phase != CallPhase.Incoming) return hangUp()
        signal("call:reject", ui.chatId) { put("toUserId", ui.peer.id) }
        finish()
    }

    /** Ends the call for both sides; [reason] is shown to the user. */
    fun hangUp(reason: Int? = null) {
        // No call means nothing to end.
        val ui = _state.value ?: return
        // A ringing call is rejected rather than ended, and no chat notice is sent for it.
        if (ui.phase == CallPhase.Incoming) {
            signal("call:reject", ui.chatId) { put("toUserId", ui.peer.id) }
        } else {
            signal("call:end", ui.chatId) { put("toUserId", ui.peer.id) }
            // Whether the call counts as completed or missed depends only on whether it ever
            // connected.
            notice(ui, if (connectedAt > 0L) "completed" else "missed")
        }
        finish(reason)
    }

    /** Ends the call on this device only and releases everything it held. */
    fun finish(reason: Int? = null) {
        // Safe to call twice; the second call finds the state null and returns.
        if (_state.value == null) return
        timeout?.cancel()
        timeout = null
        // Cancelling work stops every job of the call, including timers and heartbeats; a fresh
        // SupervisorJob is needed because children of a cancelled job would be cancelled at once.
        work.cancel()
        work = SupervisorJob(scope.coroutineContext[Job])
        // Cancels the wait of any foreground call still in progress.
        foregroundReady.cancel()
        screenCapture?.close()
        screenCapture = null
        closePeer()
        media?.let { closeMedia(it) }
        media = null
        // Gives back the audio route taken by takeRoute.
        routing.end(RouteOwner.Call)
        DirectCallService.cancelIncoming(context)
        context.stopService(Intent(context, DirectCallService::class.java))
        // Per-call fields are reset so the next begin starts clean; media and pc were already
        // released above.
        owner = null
        outgoing = false
        reconnecting = false
        shareRevision = -1L
        pendingShare = null
        mediaChanged = false
        connectedAt = 0L
        remoteCamera = true
        liveAudio = null
        // Set last: from here on current() is false for every operation, so any leftover callback
        // does nothing.
        _state.value = null
        // The reason is shown only after the state has been cleared.
        reason?.let { _error.value = context.getString(it) }
    }

    /** Handles one `call:*` or `screen:*` event addressed to [selfId]. */
    fun handle(name: String, payload: JsonObject, selfId: String) {
        // Invites are handled before the active-call check because they may create the call; the
        // other events in this branch do nothing without one.
        when (name) {
            "call:invite" -> ring(payload, selfId, sync = false)
            "call:sync" -> ring(payload, selfId, sync = true)
        }
        val ui = _state.value ?: return
        // Events for another chat, or arriving while the call is not current (say, after an
        // account switch), are dropped.
        if (payload.text("chatId") != ui.chatId || !current(key)) return
        // Every job launched below is bound to this key and is dropped if the call changes before
        // it runs.
        val operation = key
        when (name) {
            "call:ready" -> answered(ui, operation)
            "call:answer" -> {
                val sdp = DirectCallProtocol.sessionDescription(payload, "answer")
                // An answer without a description accepts the call like call:ready.
                if (sdp == null) answered(ui, operation) else launchRtc(operation) {
                    val connection = pc ?: return@launchRtc
                    // An answer is applied only while an own offer is waiting, so duplicates
                    // arriving once the connection is stable are ignored.
                    if (connection.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return@launchRtc
                    connection.setSdp(SessionDescription(SessionDescription.Type.ANSWER, sdp), false)
                    // Queued candidates can be added now that a remote description exists.
                    flushRemoteIce(connection)
                }
            }
            "call:offer" -> {
                val sdp = DirectCallProtocol.sessionDescription(payload, "offer") ?: return
                launchRtc(operation) {
                    // Creates the connection if this side has none yet, as when the peer offers
                    // first.
                    val connection = ensurePeer(operation)
                    // A non-stable state here means this side also has an offer out.
                    if (connection.signalingState() != PeerConnection.SignalingState.STABLE) {
                        // Both offered at once: the offerer's own offer wins, the other side rolls
                        // back.
                        if (offersFirst(ui)) return@launchRtc
                        // The rollback drops the local offer so the remote one can be applied.
                        connection.setSdp(SessionDescription(SessionDescription.Type.ROLLBACK, ""), true)
                    }
                    connection.setSdp(SessionDescription(SessionDescription.Type.OFFER, sdp), false)
                    flushRemoteIce(connection)
                    val answer = connection.createSdp(false)
                    // createSdp suspends, so the call is checked again before the answer is set
                    // and sent.
                    if (!current(operation)) return@launchRtc
                    connection.setSdp(answer, true)
                    sendDescription("call:answer", answer)
                }
            }
            "call:ice" -> {
                val value = payload["candidate"] as? JsonObject ?: return
                // A missing or blank candidate string drops the event.
                val candidate = value.text("candidate")?.takeIf(String::isNotBlank) ?: return
                // A missing or non-integer sdpMLineIndex defaults to 0.
                val index = (value["sdpMLineIndex"] as? JsonPrimitive)?.intOrNull ?: 0
                val ice = IceCandidate(value.text("sdpMid"), index, candidate)
                launchRtc(operation) {
                    val connection = pc
                    val description = connection?.remoteDescription
                    // With no connection or remote description yet, the candidate is queued for
                    // flushRemoteIce.
                    if (connection == null || description == null) {
                        pendingIce += ice
                    } else if (DirectCallProtocol.candidateMatches(candidate, description.description)) {
                        connection.addIceCandidate(ice)
                    }
                }
            }
            "call:state" -> {
                (payload["muted"] as? JsonPrimitive)?.booleanOrNull?.let { muted ->
                    _state.update { it?.copy(remoteMuted = muted) }
                }
                (payload["camera"] as? JsonPrimitive)?.booleanOrNull?.let { camera ->
                    remoteCamera = camera
                    // Re-picks remote video for the current share so a camera turned off by the
                    // peer is hidden at once.
                    updateRemoteVideo(_state.value?.remoteShare)
                }
            }
            "call:reject" -> if (ui.phase != CallPhase.Incoming) {
                notice(ui, "declined")
                finish(R.string.call_declined)
            }
            "call:busy" -> if (ui.phase != CallPhase.Incoming) {
                notice(ui, "busy")
                finish(R.string.call_busy)
            }
            "call:end", "call:participant-left" -> {
                // A ringing call ends without a notice; otherwise the connection history picks
                // completed or missed.
                if (ui.phase != CallPhase.Incoming) notice(ui, if (connectedAt > 0L) "completed" else "missed")
                finish()
            }
            "call:device-replaced", "call:device-conflict" -> finish(R.string.call_other_device)
            "call:peer-device-replaced" -> {
                // The peer moved to another device: a fresh connection is negotiated with it.
                closePeer()
                // Only a Connected call falls back to Connecting; the other phases stay as they
                // are.
                if (ui.phase == CallPhase.Connected) _state.update { it?.copy(phase = CallPhase.Connecting) }
                // The peer has the connect timeout to reach the new connection, or the call ends.
                armTimeout(operation, CONNECT_TIMEOUT, R.string.call_connection_lost)
                launchRtc(operation) {
                    ensurePeer(operation)
                    // Only the side chosen by offersFirst makes the new offer; the other waits for
                    // call:offer.
                    if (offersFirst(ui)) negotiateOffer(operation)
                }
            }
            "screen:sources", "screen:ready" -> {
                // The stored revision goes in; a null result leaves both the revision and remote
                // video untouched.
                val snapshot = DirectCallProtocol.screenSnapshot(payload, ui.chatId, ui.peer.id, shareRevision)
                    ?: return
                shareRevision = snapshot.revision
                updateRemoteVideo(snapshot.source)
            }
        }
    }

    private fun ring(payload: JsonObject, selfId: String, sync: Boolean) {
        // Payloads that the protocol does not read as an incoming call for selfId are ignored.
        val incoming = DirectCallProtocol.incoming(payload, selfId, sync) ?: return
        val active = _state.value
        if (active != null) {
            // The same call again (a resync) changes nothing; any other call finds us busy.
            if (active.chatId != incoming.chatId) {
                signal("call:busy", incoming.chatId) { put("toUserId", incoming.peer.id) }
            }
            return
        }
        // The callee's side also gets a fresh key, with outgoing false.
        val operation = begin(selfId, outgoing = false)
        val ui = DirectCallUi(incoming.chatId, incoming.peer, incoming.video, CallPhase.Incoming)
        _state.value = ui
        DirectCallService.notifyIncoming(context, ui, operation)
        // The ring timeout passes a null reason, so an unanswered incoming call ends without a
        // message.
        armTimeout(operation, RING_TIMEOUT, null)
    }

    /** The callee accepted: both sides now build the connection. */
    private fun answered(ui: DirectCallUi, operation: Long) {
        // Only the caller, and only while Dialing, acts, so a second call:ready or
        // answer-without-description is ignored.
        if (!outgoing || ui.phase != CallPhase.Dialing) return
        _state.update { it?.copy(phase = CallPhase.Connecting) }
        armTimeout(operation, CONNECT_TIMEOUT, R.string.call_connection_lost)
        launchRtc(operation) {
            ensurePeer(operation)
            // The offering side is chosen by offersFirst; the other builds the peer and waits.
            if (offersFirst(ui)) launchCall { negotiateInitially(operation) }
        }
    }

    /**
     * Order matters: owner and generation are set before key, and key becomes the new maximum, for
     * example operations 2 gives key 3.
     */
    private fun begin(self: String, outgoing: Boolean): Long {
        owner = self
        callGeneration = session.generation
        this.outgoing = outgoing
        key = ++operations
        reconnecting = false
        shareRevision = -1L
        connectedAt = 0L
        // A fresh deferred, so a completion left over from the previous call cannot release this
        // one.
        foregroundReady = CompletableDeferred()
        return key
    }

    private fun takeRoute() {
        // A routing failure is swallowed, so the call goes on even if the audio route could not be
        // taken.
        runCatching { routing.start(RouteOwner.Call) }
    }

    private suspend fun foreground(): Boolean {
        // Waits up to FOREGROUND_TIMEOUT; a null result, as on timeout, hangs up with the
        // start-failed message.
        if (withTimeoutOrNull(FOREGROUND_TIMEOUT) { awaitForegroundReady(this@DirectCallSession) } != null) return true
        hangUp(R.string.call_start_failed)
        return false
    }

    /**
     * With no owner the comparison uses an empty id.
     */
    private fun offersFirst(ui: DirectCallUi): Boolean =
        DirectCallProtocol.offersFirst(owner.orEmpty(), ui.peer.id)

    /** Replaces any pending timeout of the call with one for [operation]. */
    fun armTimeout(operation: Long, delayMillis: Long, reason: Int?) {
        // Only one timer per call exists; arming replaces any earlier one.
        timeout?.cancel()
        timeout = launchCall { runTimeout(delayMillis, operation, reason) }
    }

    /**
     * Every job runs as a child of work, which is what lets finish cancel them all at once.
     */
    private fun launchCall(block: suspend () -> Unit): Job = scope.launch(work) { block() }

    /**
     * Runs one WebRTC step for [operation], one step at a time. A step that fails ends the call,
     * unless a newer call has replaced it meanwhile.
     */
    fun launchRtc(operation: Long, block: suspend DirectCallSession.() -> Unit) {
        // Each step waits for the lock, then checks the key, so a step queued behind a call that
        // has since ended runs nothing.
        launchCall {
            rtc.withLock {
                if (!current(operation)) return@withLock
                try {
                    block()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Any other failure in a step, including a failed check in ensurePeer, goes to
                    // hangUpIfCurrent for this operation.
                    hangUpIfCurrent(this, operation)
                }
            }
        }
    }

    private fun heartbeat(operation: Long) {
        launchCall {
            // Waits first and then sends, so the first heartbeat goes out HEARTBEAT after the call
            // starts, and the loop stops once the call is no longer current.
            while (current(operation)) {
                delay(HEARTBEAT)
                val ui = _state.value ?: break
                // While the socket is not connected the beat is skipped and the loop keeps
                // waiting.
                if (isSignallingConnected(this, socket.state.value)) signal("call:heartbeat", ui.chatId)
            }
        }
    }

    private fun openMedia(video: Boolean) {
        // Media is reused when it already exists for the call.
        val created = media ?: DirectCallMedia(context).also { media = it }
        // The microphone follows the current mute flag; with no state it stays enabled.
        created.microphone.setEnabled(_state.value?.muted != true)
        // A camera that fails to start only shows an error, and the call goes on as audio.
        if (video && created.camera == null && !created.startCamera()) {
            _error.value = context.getString(R.string.call_camera_unavailable)
        }
        _state.update {
            it?.copy(
                camera = created.camera != null && it.camera,
                localVideo = created.camera,
                eglContext = created.egl.eglBaseContext,
            )
        }
    }

    private suspend fun ensurePeer(operation: Long): PeerConnection {
        // Returns the existing connection, so repeated calls create only one.
        pc?.let { return it }
        // The state, media and owner are preconditions; if any is missing the check throws and
        // launchRtc ends the call.
        val ui = checkNotNull(_state.value)
        val created = checkNotNull(media)
        val account = checkNotNull(owner)
        // Without TURN the call still tries direct and server-reflexive candidates.
        val credentials = runCatching { fetchIceCredentials(account, callGeneration) }.getOrNull()
        // The fetch suspends, so the call is re-checked and pc is looked at again before one is
        // created.
        check(current(operation))
        pc?.let { return it }
        // An empty url list gives no ICE servers at all.
        val servers = credentials?.takeIf { it.urls.isNotEmpty() }?.let {
            listOf(
                PeerConnection.IceServer.builder(it.urls)
                    .setUsername(it.username)
                    .setPassword(it.credential)
                    .createIceServer(),
            )
        } ?: emptyList()
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // A new token per connection; only the observer created with it is treated as current.
        val token = Any()
        peerToken = token
        val connection = checkNotNull(
            created.factory.createPeerConnection(config, DirectCallPeerObserver(this, operation, token, ui)),
        )
        pc = connection
        // Microphone and camera share one stream id derived from the owner.
        val stream = streamId()
        connection.addTrack(created.microphone, listOf(stream))
        created.camera?.let { cameraSender = connection.addTrack(it, listOf(stream)) }
        val share = _state.value?.localShareId
        // The screen track is added only if a local share id is also known, under its own screen
        // stream id.
        screenCapture?.track?.let { track ->
            if (share != null) screenSender = connection.addTrack(track, listOf(screenStreamId(share)))
        }
        return connection
    }

    private fun closePeer() {
        // The token is cleared first so callbacks from the old observer are ignored from then on.
        peerToken = null
        val connection = pc
        pc = null
        cameraSender = null
        screenSender = null
        incomingAudio.clear()
        incomingVideo.clear()
        microphoneReceiver = null
        pendingIce.clear()
        // Dispose errors are swallowed so teardown always finishes.
        runCatching { connection?.dispose() }
        // Remote video and screen audio are cleared from the UI along with the tracks.
        _state.update { it?.copy(remoteVideo = null, remoteShareVideo = null, screenAudio = false) }
    }

    private fun flushRemoteIce(connection: PeerConnection) {
        val description = connection.remoteDescription?.description
        // Candidates that do not match the remote description are dropped; with no description,
        // the check gets null.
        pendingIce.filter { DirectCallProtocol.candidateMatches(it.sdp, description) }
            .forEach { connection.addIceCandidate(it) }
        // The queue is always emptied, matched or not.
        pendingIce.clear()
    }

    /** Creates and sends an offer; [restart] also restarts ICE, as after a reconnect. */
    suspend fun makeOffer(operation: Long, restart: Boolean = false) {
        // Creates the connection if needed, so an offer can open the negotiation.
        val connection = ensurePeer(operation)
        if (restart) connection.restartIce()
        val offer = connection.createSdp(true)
        // createSdp suspends; a call replaced meanwhile sends nothing.
        if (!current(operation)) return
        connection.setSdp(offer, true)
        sendDescription("call:offer", offer)
    }

    /** Sends the local offer again when one is still waiting for its answer. */
    fun resendLocalOffer(): Boolean {
        val connection = pc ?: return false
        val local = connection.localDescription ?: return false
        // Only an offer still waiting for its answer is resent; otherwise this returns false.
        if (connection.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return false
        sendDescription("call:offer", local)
        return true
    }

    private fun sendDescription(name: String, description: SessionDescription) {
        val ui = _state.value ?: return
        // Sends the description as a nested object with the type and sdp fields, addressed to the
        // peer.
        signal(name, ui.chatId) {
            put("toUserId", ui.peer.id)
            put("sdp", buildJsonObject {
                put("type", description.type.canonicalForm())
                put("sdp", description.description)
            })
        }
    }

    /** Emits [name] with the call's chat id and whatever [write] adds. */
    fun signal(name: String, chatId: String, write: JsonObjectBuilder.() -> Unit = {}) {
        socket.emit(name, DirectCallProtocol.fields(chatId, write))
    }

    /** The connection reached CONNECTED. */
    internal suspend fun rtcConnected() {
        // Only the first connect is recorded, so a reconnect does not reset the call duration.
        if (connectedAt == 0L) connectedAt = SystemClock.elapsedRealtime()
        reconnecting = false
        publishMediaState()
        applyListenerAudio()
        // Passes the current key, not an operation captured earlier.
        flushOnConnectionChange(key)
    }

    /** After the socket came back: the server resent the state, now the connection is mended. */
    fun resumeCall() {
        reconnecting = false
        // Drops the pending timer before the mending step runs.
        timeout?.cancel()
        val operation = key
        launchRtc(operation) { resumeCallWork(this, operation) }
    }

    /** Renegotiates a media change now, or once the connection is connected and stable again. */
    private suspend fun renegotiate(operation: Long) {
        // The flag is set first so a change made while the connection is busy is sent later by
        // flushScreenChange.
        mediaChanged = true
        flushScreenChange(operation)
    }

    suspend fun flushScreenChange(operation: Long) {
        val connection = pc ?: return
        // Offers are made only when a change is pending and the connection is CONNECTED and
        // STABLE.
        if (!mediaChanged ||
            connection.connectionState() != PeerConnection.PeerConnectionState.CONNECTED ||
            connection.signalingState() != PeerConnection.SignalingState.STABLE
        ) return
        // Cleared before the offer, so a change made during makeOffer sets it again.
        mediaChanged = false
        makeOffer(operation)
    }

    private fun publishMediaState() {
        val ui = _state.value ?: return
        // Reports both flags to the peer, which updates remoteMuted and remoteCamera in its own
        // call:state handler.
        signal("call:state", ui.chatId) {
            put("toUserId", ui.peer.id)
            put("muted", ui.muted)
            put("camera", ui.camera)
        }
    }

    fun toggleMute() {
        val ui = _state.value ?: return
        val muted = !ui.muted
        // Disabling the track mutes locally; the flag then goes to the UI and the peer.
        media?.microphone?.setEnabled(!muted)
        _state.update { it?.copy(muted = muted) }
        publishMediaState()
    }

    /** Turns the camera on or off; in an audio call turning it on upgrades the call to video. */
    fun toggleCamera() {
        val ui = _state.value ?: return
        val created = media ?: return
        // No camera yet means an audio call, so the camera is started and the call becomes video.
        if (created.camera == null) {
            if (!created.startCamera()) {
                _error.value = context.getString(R.string.call_camera_unavailable)
                return
            }
            _state.update { it?.copy(video = true, camera = true, localVideo = created.camera) }
            val operation = key
            // A new camera sender needs a new offer, which renegotiate sends now or once the
            // connection is stable.
            launchRtc(operation) {
                val connection = pc ?: return@launchRtc
                val camera = created.camera ?: return@launchRtc
                cameraSender = connection.addTrack(camera, listOf(streamId()))
                renegotiate(operation)
            }
        } else {
            // With a camera present, only its enabled flag flips; no renegotiation is needed.
            val enabled = !ui.camera
            created.setCameraEnabled(enabled)
            _state.update { it?.copy(camera = enabled) }
        }
        // Reached in both branches, but not after a failed camera start, which returns early.
        publishMediaState()
    }

    fun flipCamera() {
        // Does nothing without media.
        media?.switchCamera()
    }

    /** Starts a screen share request; the returned id goes with the user's consent. */
    fun requestScreenShare(): String? {
        val ui = _state.value ?: return null
        // Only a connected call with no share active or pending can start one.
        if (ui.phase != CallPhase.Connected || ui.localShareId != null || ui.sharePending) return null
        val id = UUID.randomUUID().toString()
        pendingShare = id
        _state.update { it?.copy(sharePending = true) }
        return id
    }

    /** The consent screen returned; a null [data] means refused. */
    fun projectionResult(operation: Long, shareId: String, data: Intent?) {
        // A refused consent just clears the pending request.
        if (data == null) return projectionFailed(operation, shareId)
        if (!acceptsScreenConsent(operation, shareId)) return
        // The service raises its foreground type to media projection, then calls startProjection.
        DirectCallService.project(context, operation, shareId, data)
    }

    /**
     * A consent counts only for the current call and the request still pending.
     */
    fun acceptsScreenConsent(operation: Long, request: String): Boolean =
        current(operation) && pendingShare == request

    fun projectionFailed(operation: Long, request: String) {
        if (!acceptsScreenConsent(operation, request)) return
        // Clears the request so later results for it are ignored.
        pendingShare = null
        _state.update { it?.copy(sharePending = false) }
    }

    fun startProjection(operation: Long, request: String, consent: Intent) {
        if (!acceptsScreenConsent(operation, request)) return
        // Cleared at once, so a duplicate consent for the same request is ignored.
        pendingShare = null
        val created = media ?: return projectionFailed(operation, request)
        val capture = RtcScreenCapture()
        val track = try {
            capture.start(context, consent, created.factory, created.egl.eglBaseContext, "call-screen") {
                // When the capture stops by itself, stopProjectionIfCurrent is launched for this
                // operation and capture.
                scope.launch { stopProjectionIfCurrent(this@DirectCallSession, operation, capture) }
            }
        } catch (_: Exception) {
            // A failed start clears the pending flag and shows an error; nothing is sent to the
            // peer.
            _state.update { it?.copy(sharePending = false) }
            _error.value = context.getString(R.string.voice_projection_error)
            return
        }
        screenCapture = capture
        // The stream id is built from the request id, for example "screen-" followed by the id.
        val stream = screenStreamId(request)
        _state.update { it?.copy(localShareId = request, sharePending = false) }
        val ui = _state.value ?: return
        // The server learns the new source's stream id before the track is offered.
        signal("screen:source", ui.chatId) {
            put("channelId", DirectCallProtocol.screenChannel(ui.chatId))
            put("sourceId", request)
            put("streamId", stream)
        }
        launchRtc(operation) {
            // With no connection the sender is null, and renegotiate still marks the change.
            screenSender = pc?.addTrack(track, listOf(stream))
            renegotiate(operation)
        }
    }

    fun stopScreenShare() {
        val capture = screenCapture
        pendingShare = null
        // With no capture running, only a pending request is cancelled.
        if (capture == null) {
            _state.update { it?.copy(sharePending = false) }
            return
        }
        // A failed track removal is ignored; the capture is closed anyway.
        screenSender?.let { sender -> runCatching { pc?.removeTrack(sender) } }
        screenSender = null
        capture.close()
        screenCapture = null
        _state.update { it?.copy(localShareId = null, sharePending = false) }
        val ui = _state.value ?: return
        // A null source id tells the peer the share ended.
        signal("screen:source", ui.chatId) {
            put("channelId", DirectCallProtocol.screenChannel(ui.chatId))
            put("sourceId", JsonNull)
        }
        val operation = key
        // The offer drops the removed screen track.
        launchRtc(operation) { renegotiate(operation) }
    }

    /** Asks the server for the current screen sources of the call. */
    fun syncScreenSources() {
        val ui = _state.value ?: return
        signal("screen:sources-request", ui.chatId) {
            put("channelId", DirectCallProtocol.screenChannel(ui.chatId))
        }
    }

    /** Reports, while it runs, that this device watches the peer's shared screen. */
    suspend fun watchRemoteShare(operation: Long, share: CallScreenSource) {
        // Delegates to watchScreenWhileShared with this session and operation.
        watchScreenWhileShared(this, operation, share)
    }

    fun watchScreen(operation: Long, source: CallScreenSource, view: String, watching: Boolean) {
        // Stale operations send nothing.
        if (!current(operation)) return
        val ui = _state.value ?: return
        signal("screen:watch", ui.chatId) {
            put("channelId", DirectCallProtocol.screenChannel(ui.chatId))
            put("sourceId", source.id)
            put("viewId", view)
            put("watching", watching)
        }
    }

    /** Picks the peer's camera and shared-screen tracks for [share]. */
    fun updateRemoteVideo(share: CallScreenSource?) {
        // The shared track comes from the protocol's match; the camera is the last other track
        // outside the share's stream.
        val shared = DirectCallProtocol.screenTrack(share, incomingVideo.values)
        val camera = incomingVideo.values.lastOrNull { track ->
            track !== shared && (share?.streamId == null || share.streamId !in track.streams)
        }
        _state.update {
            it?.copy(
                remoteShare = share,
                remoteShareVideo = shared?.track,
                remoteVideo = camera?.track?.takeIf { remoteCamera },
            )
        }
    }

    fun updateScreenAudio() {
        // Any receiver other than the microphone's counts as screen audio; with no microphone
        // receiver known, every track counts.
        val screen = incomingAudio.keys.any { it != microphoneReceiver }
        _state.update { it?.copy(screenAudio = screen) }
        applyListenerAudio()
    }

    /** Applies the peer's voice and screen volumes to the incoming audio tracks. */
    fun applyListenerAudio() {
        // Volumes set this call win over the stored ones.
        val audio = liveAudio ?: listenerAudio()
        incomingAudio.forEach { (id, track) ->
            runCatching { track.setVolume(audio.gain(screenTrack = id != microphoneReceiver)) }
        }
    }

    /** The stored volumes of the peer for this account. */
    fun listenerAudio(): ParticipantAudio {
        // Defaults are used without an owner or a peer.
        val account = owner ?: return ParticipantAudio()
        val peer = _state.value?.peer?.id ?: return ParticipantAudio()
        return audioPreferences.read(account, peer)
    }

    /** Applies [audio] at once; [save] also stores it. */
    fun updateListenerAudio(audio: ParticipantAudio, save: Boolean) {
        // Applied at once even when not saved; saving also needs an owner and a peer.
        liveAudio = audio
        val account = owner
        val peer = _state.value?.peer?.id
        if (save && account != null && peer != null) audioPreferences.save(account, peer, audio)
        applyListenerAudio()
    }

    fun serviceReady(operation: Long) {
        // Checks only the key, so the previous call's service cannot release the new call's wait.
        if (operation == key) foregroundReady.complete(Unit)
    }

    fun serviceFailed(operation: Long) {
        // Only the current call is hung up; stale reports are ignored.
        if (current(operation)) hangUp(R.string.call_start_failed)
    }

    /** Sends the call notice into the chat; only the caller sends it, so it appears once. */
    private fun notice(ui: DirectCallUi, result: String) {
        // Only the caller sends, so each call leaves one notice.
        if (!outgoing) return
        // Whole seconds since first connect, or 0 if the call never connected.
        val seconds = if (connectedAt > 0L) (SystemClock.elapsedRealtime() - connectedAt) / 1000 else 0L
        val kind = if (ui.video) "video" else "audio"
        // Example: a video call connected for 125 seconds gives "mw:call:video:completed:2:05"; an
        // unconnected audio call gives "mw:call:audio:missed:0:00".
        val content = "mw:call:$kind:$result:${seconds / 60}:${"%02d".format(seconds % 60)}"
        socket.emit("message:send", buildJsonObject {
            put("chatId", ui.chatId)
            put("content", content)
            // A fresh client id for each notice.
            put("clientMessageId", UUID.randomUUID().toString())
        })
    }

    /**
     * With no owner the id ends right after the "call-" prefix.
     */
    private fun streamId() = "call-${owner.orEmpty()}"

    private fun screenStreamId(share: String) = "screen-$share"

    private companion object {
        /**
         * Timeouts are in milliseconds: ringing 45 s, connecting 30 s, waiting for the foreground
         * service 10 s, and a heartbeat every 15 s.
         */
        const val RING_TIMEOUT = 45_000L
        const val CONNECT_TIMEOUT = 30_000L
        const val FOREGROUND_TIMEOUT = 10_000L
        const val HEARTBEAT = 15_000L
    }
}
