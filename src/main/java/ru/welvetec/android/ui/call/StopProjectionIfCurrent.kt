package ru.welvetec.android.ui.call

import ru.welvetec.android.ui.voice.RtcScreenCapture

/** Stops this projection only while its operation is still current and the capture is unchanged. */
internal fun stopProjectionIfCurrent(
    session: DirectCallSession,
    operation: Long,
    capture: RtcScreenCapture,
) {
    // Reference identity, so a newer capture started meanwhile is left running.
    if (session.current(operation) && session.screenCapture === capture) {
        session.stopScreenShare()
    }
}
