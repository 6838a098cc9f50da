/*
 * When no local offer is resent, makes a new offer unless connected (a null pc counts as not
 * connected), otherwise flushes screen changes.
 */
package ru.welvetec.android.ui.call

import org.webrtc.PeerConnection

internal suspend fun resumeCallWork(session: DirectCallSession, operation: Long) {
    val connection = session.pc
    if (!session.resendLocalOffer()) {
        val connectionState = connection?.connectionState()
        if (connectionState != PeerConnection.PeerConnectionState.CONNECTED) session.makeOffer(operation, true)
        else session.flushScreenChange(operation)
    }
}
