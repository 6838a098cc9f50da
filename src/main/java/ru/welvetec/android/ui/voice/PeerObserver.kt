/*
 * Handles WebRTC connection events for one remote peer in a voice session and turns them into
 * signaling messages, peer bookkeeping and updates to the session's shared state flow. Each
 * callback that acts moves its work into session.scope and checks activePeer first. Events from a
 * replaced peer or an older session generation are therefore dropped.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * generation is fixed when the observer is built, so once the session moves to a new generation,
 * every callback here does nothing.
 */
internal class PeerObserver(
    private val session: VoiceSession,
    private val socketId: String,
    private val generation: Long,
    private val userId: String,
) : PeerConnection.Observer {
    // The peer is only acted on while it still belongs to the current session generation and to this observer.
    internal fun activePeer(): VoiceSession.Peer? =
        session.peers[socketId]?.takeIf { session.current(generation) && it.observer === this }

    override fun onIceCandidate(candidate: IceCandidate) {
        session.scope.launch {
            // Candidates that arrive while the peer is stale or the socket is down are dropped,
            // not queued.
            if (activePeer() != null && session.socket.isConnected()) {
                session.socket.emit(
                    "voice:ice",
                    VoiceProtocol.ice(
                        session._state.value.channel!!.id,
                        socketId,
                        candidate.sdp,
                        candidate.sdpMid,
                        candidate.sdpMLineIndex,
                    ),
                )
            }
        }
    }

    override fun onConnectionChange(value: PeerConnection.PeerConnectionState) {
        session.scope.launch {
            val current = activePeer() ?: return@launch
            // Any state other than CONNECTED clears the flag, including CONNECTING and
            // DISCONNECTED.
            current.connected = value == PeerConnection.PeerConnectionState.CONNECTED
            // The count is rebuilt from all peers rather than adjusted, so repeated events cannot
            // skew it; with two connected peers, one reporting DISCONNECTED gives 1.
            session._state.update {
                it.copy(
                    connectedPeers = session.peers.values.count { peer -> peer.connected },
                    error = if (value == PeerConnection.PeerConnectionState.FAILED) {
                        "@voice-media"
                    } else {
                        // Only FAILED sets an error, and other states keep any earlier error, so
                        // reconnecting does not clear it.
                        it.error
                    },
                )
            }
        }
    }

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        // A receiver without a track is ignored; the other values are read here, and only these
        // copies reach the coroutine.
        val track = receiver.track() ?: return
        val receiverId = receiver.id()
        // The ordered set drops repeated stream ids.
        val streamIds = streams.mapTo(LinkedHashSet()) { it.id }
        val hasVideo = streams.any { it.videoTracks.isNotEmpty() }
        session.scope.launch {
            VoiceSessionAddTrackUpdate(
                this@PeerObserver, track, receiverId, streamIds, hasVideo, session, socketId, userId,
            ).execute()
        }
    }

    override fun onRemoveTrack(receiver: RtpReceiver) {
        val receiverId = receiver.id()
        session.scope.launch {
            val current = activePeer() ?: return@launch
            current.audioTracks.remove(receiverId)
            current.videoStreams.remove(receiverId)
            // Audio is reapplied after the receiver's entries are removed from both maps.
            current.applyAudio()
            session._state.update {
                it.copy(
                    videos = it.videos.filterNot { video ->
                        video.socketId == socketId && video.receiverId == receiverId
                    },
                    screenAudioUsers = session.screenAudioUsers(),
                )
            }
        }
    }

    override fun onRenegotiationNeeded() {
        session.scope.launch {
            val current = activePeer() ?: return@launch
            // Outside STABLE the request is skipped, so no new offer starts while an exchange is
            // under way.
            if (current.pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                session.offer(socketId, current, generation)
            }
        }
    }

    /**
     * The remaining callbacks are ignored.
     */
    override fun onSignalingChange(value: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionChange(value: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(value: PeerConnection.IceGatheringState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
    @Suppress("DEPRECATION")
    override fun onAddStream(stream: MediaStream) = Unit
    @Suppress("DEPRECATION")
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onDataChannel(channel: DataChannel) = Unit
}
