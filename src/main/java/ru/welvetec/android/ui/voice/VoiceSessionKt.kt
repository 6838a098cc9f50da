/*
 * Suspending wrappers turn WebRTC's callback-based SDP calls into direct results: createSdp
 * returns a new offer or answer, and setSdp returns once a local or remote description is applied.
 * Each observer resumes only while the coroutine is still active, and turns a failure string into
 * an IllegalStateException.
 */
package ru.welvetec.android.ui.voice

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Only onCreateSuccess and onCreateFailure can finish this coroutine, because the set callbacks
 * are no-ops here.
 */
suspend fun PeerConnection.createSdp(offer: Boolean): SessionDescription = suspendCancellableCoroutine { continuation ->
    val observer = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) { if (continuation.isActive) continuation.resume(description) }
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) {
            if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
        }
        override fun onSetFailure(error: String) = Unit
    }
    // Both branches pass empty MediaConstraints, so no extra offer or answer options are
    // requested.
    if (offer) createOffer(observer, MediaConstraints()) else createAnswer(observer, MediaConstraints())
}

/**
 * Works like createSdp, but completes on onSetSuccess or onSetFailure and returns Unit.
 */
suspend fun PeerConnection.setSdp(sdp: SessionDescription, local: Boolean) = suspendCancellableCoroutine<Unit> { continuation ->
    val observer = object : SdpObserver {
        override fun onSetSuccess() { if (continuation.isActive) continuation.resume(Unit) }
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) {
            if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
        }
    }
    if (local) setLocalDescription(observer, sdp) else setRemoteDescription(observer, sdp)
}
