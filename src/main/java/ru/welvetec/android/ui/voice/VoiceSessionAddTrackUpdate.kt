/*
 * Records a newly received remote track on the active peer and mirrors the result into the session
 * state. Audio tracks are stored under their id with their stream ids and video flag. Video tracks
 * record their stream ids and get a video tile in state. For every track kind, peer audio is then
 * reapplied and the screen-audio user list is refreshed.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.flow.update
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

internal class VoiceSessionAddTrackUpdate(
    private val observer: PeerObserver,
    private val media: MediaStreamTrack,
    private val id: String,
    private val streamIds: Set<String>,
    private val withVideo: Boolean,
    private val session: VoiceSession,
    private val socketId: String,
    private val userId: String,
) {
    suspend fun execute() {
        // A track arriving when no peer is active is dropped without any state change.
        val peer = observer.activePeer() ?: return
        when (media) {
            is AudioTrack -> peer.audioTracks[
                id,
            ] = VoiceSession.ReceivedAudio(
                media,
                streamIds,
                withVideo,
            )
            is VideoTrack -> {
                peer.videoStreams[id] = streamIds
                // Filtering before appending keeps one tile per socketId and receiver id pair, so
                // a repeated track id replaces its tile instead of duplicating it.
                session._state.update {
                    it.copy(
                        videos =
                            it.videos.filterNot { video ->
                                video.socketId == socketId && video.receiverId == id
                            } + VoiceVideoPeer(socketId, userId, media, id),
                    )
                }
            }
            else -> Unit
        }
        // This also runs for tracks matched by the else branch.
        peer.applyAudio()
        session._state.update {
            it.copy(screenAudioUsers = session.screenAudioUsers())
        }
    }
}
