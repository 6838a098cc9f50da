/*
 * Binds preview and video capture to a lifecycle on whichever camera exists, preferring the
 * requested lens. It then publishes the provider, whether switching is possible, the lens actually
 * used and the capture object into Compose state. The error flag is cleared only after binding
 * succeeds.
 */
package ru.welvetec.android.ui.media

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

private fun bindCircleRecorderCamera(
    current: ProcessCameraProvider,
    lifecycle: LifecycleOwner,
    preview: Preview,
    video: VideoCapture<Recorder>,
    providerState: MutableState<ProcessCameraProvider?>,
    switchable: MutableState<Boolean>,
    front: MutableState<Boolean>,
    actualFront: MutableState<Boolean>,
    captureState: MutableState<VideoCapture<Recorder>?>,
    error: MutableState<Boolean>
) {
    providerState.value = current
    val hasFront = current.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
    val hasBack = current.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
    switchable.value = hasFront && hasBack
    // Front is chosen only when requested and present; otherwise back wins, with front as
    // fallback. For example, front requested on a back-only device binds back.
    val selector = when {
        front.value && hasFront -> CameraSelector.DEFAULT_FRONT_CAMERA
        hasBack -> CameraSelector.DEFAULT_BACK_CAMERA
        hasFront -> CameraSelector.DEFAULT_FRONT_CAMERA
        else -> throw IllegalStateException("No camera")
    }
    actualFront.value = selector == CameraSelector.DEFAULT_FRONT_CAMERA
    current.bindToLifecycle(lifecycle, selector, preview, video)
    captureState.value = video
    error.value = false
}
