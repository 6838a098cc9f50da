/*
 * Handles pinch zoom for a CameraX camera held in Compose state: each scale event multiplies the
 * current zoom ratio by the gesture's scale factor and clamps it to the camera's range.
 */
package ru.welvetec.android.ui.media

import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

private class CameraScaleListener(
    private val cameraDelegate: MutableState<Camera?>,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val active = cameraDelegate.value ?: return false
        val zoom = active.cameraInfo.zoomState.value ?: return false
        runCatching {
            active.cameraControl.setZoomRatio((zoom.zoomRatio * detector.scaleFactor).coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio))
        }
        return true
    }
}
