package ru.welvetec.android.ui.call

import org.webrtc.EglBase
import org.webrtc.VideoTrack

/** Immutable view state of a direct call. */
data class DirectCallUi(
    val chatId: String,
    val peer: CallPeer,
    val video: Boolean,
    val phase: CallPhase,
    val muted: Boolean = false,
    val camera: Boolean = false,
    val remoteMuted: Boolean = false,
    val remoteVideo: VideoTrack? = null,
    val remoteShare: CallScreenSource? = null,
    val remoteShareVideo: VideoTrack? = null,
    val localShareId: String? = null,
    val sharePending: Boolean = false,
    val screenAudio: Boolean = false,
    val localVideo: VideoTrack? = null,
    val eglContext: EglBase.Context? = null,
)
