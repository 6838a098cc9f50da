package ru.welvetec.android.ui.media

import androidx.camera.video.Recording
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Holds the overlay states so close can be passed as a plain () -> Unit callback.
 */
private class CloseOverlayAction(
    private val visible: MutableTransitionState<Boolean>,
    private val cancelled: MutableState<Boolean>,
    private val started: MutableState<Boolean>,
    private val recording: MutableState<Recording?>,
    private val target: MutableState<File?>,
    private val completed: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        close(visible, cancelled, started, recording, target, completed)
    }
}

/**
 * Cancels the recorder overlay once: stops a running recording, deletes its files and starts the
 * exit animation. The stopped recording still finalizes, sees cancelled and drops its file.
 */
private fun close(
    visible: MutableTransitionState<Boolean>,
    cancelled: MutableState<Boolean>,
    started: MutableState<Boolean>,
    recording: MutableState<Recording?>,
    target: MutableState<File?>,
    completed: MutableState<File?>,
) {
    if (cancelled.value) return
    cancelled.value = true
    started.value = false
    recording.value?.stop()
    target.value?.delete()
    completed.value?.delete()
    completed.value = null
    visible.targetState = false
}
