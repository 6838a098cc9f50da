/*
 * Records each remote track by id as it arrives and refreshes output from it: audio tracks update
 * listener and screen audio, and video tracks are wrapped with their stream ids and refresh remote
 * video.
 */
package ru.welvetec.android.ui.call

import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/** [isActive] reports whether the peer connection observer that received the track is still active. */
internal fun DirectCallSession.onAddTrack(
    isActive: () -> Boolean,
    track: MediaStreamTrack,
    id: String,
    streamIds: Set<String>,
) {
    if (!isActive()) return
    if (track is AudioTrack) {
        incomingAudio[id] = track
        // Stores the receiver id of the first audio transceiver, or null when there is no
        // connection or no such transceiver.
        microphoneReceiver =
            pc?.transceivers
                ?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }?.receiver?.id()
        applyListenerAudio()
        updateScreenAudio()
    } else if (track is VideoTrack) {
        incomingVideo[id] = CallVideoTrack(track, streamIds)
        updateRemoteVideo(_state.value?.remoteShare)
    }
}
