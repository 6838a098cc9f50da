/*
 * Turns WebRTC peer-connection callbacks into coroutines on the session's scope. Each handler
 * first checks that its operation is still current and that its token is still the session's peer
 * token, so events from a replaced connection are ignored. The handlers forward ICE candidates
 * over signaling, keep the incoming audio and video maps in step, and react to connection state by
 * marking the call connected or arming a timeout.
 */
package ru.welvetec.android.ui.call

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack
import ru.welvetec.android.R

class DirectCallPeerObserver(
    private val session: DirectCallSession,
    private val operation: Long,
    private val token: Any,
    private val ui: DirectCallUi
) : PeerConnection.Observer {
    /**
     * The token is compared by identity, and the check runs inside each coroutine because the
     * session may have moved on before it runs.
     */
    private fun isActive() = session.current(operation) && session.peerToken === token

    override fun onIceCandidate(candidate: IceCandidate) {
        session.scope.launch {
            // Candidates that arrive while the socket is down are dropped, not queued.
            if (!isActive() || !session.socket.isConnected()) return@launch
            session.signal("call:ice", ui.chatId) { put("toUserId", ui.peer.id); put("candidate", buildJsonObject { put("candidate", candidate.sdp); put("sdpMid", candidate.sdpMid); put("sdpMLineIndex", candidate.sdpMLineIndex) }) }
        }
    }
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {
        val track = receiver.track() ?: return
        val receiverId = receiver.id()
        // Receiver data is read before launching, and only video tracks keep stream ids.
        val videoStreamIds = if (track is VideoTrack) streams.mapTo(mutableSetOf()) { it.id } else emptySet()
        session.scope.launch { session.onAddTrack(this@DirectCallPeerObserver::isActive, track, receiverId, videoStreamIds) }
    }
    override fun onRemoveTrack(receiver: RtpReceiver) {
        val receiverId = receiver.id()
        session.scope.launch {
            if (!isActive()) return@launch
            // The screen audio or remote video is refreshed only if the receiver was actually in
            // that map.
            if (session.incomingAudio.remove(receiverId) != null) session.updateScreenAudio()
            if (session.incomingVideo.remove(receiverId) != null) session.updateRemoteVideo(session._state.value?.remoteShare)
        }
    }
    override fun onConnectionChange(value: PeerConnection.PeerConnectionState) {
        session.scope.launch {
            if (!isActive()) return@launch
            when (value) {
                // The pending timeout is cancelled before the phase becomes Connected, and then
                // rtcConnected runs under this operation.
                PeerConnection.PeerConnectionState.CONNECTED -> { session.timeout?.cancel(); session._state.update { it?.copy(phase = CallPhase.Connected) }; session.syncScreenSources(); session.launchRtc(operation) { rtcConnected() } }
                // A disconnect or failure arms a timeout of 20_000 with the connection-lost
                // message, and a later CONNECTED cancels it.
                PeerConnection.PeerConnectionState.DISCONNECTED, PeerConnection.PeerConnectionState.FAILED -> session.armTimeout(operation, 20_000, R.string.call_connection_lost)
                else -> Unit
            }
        }
    }
    override fun onSignalingChange(value: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionChange(value: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(value: PeerConnection.IceGatheringState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onDataChannel(channel: DataChannel) = Unit
    override fun onRenegotiationNeeded() = Unit
}
