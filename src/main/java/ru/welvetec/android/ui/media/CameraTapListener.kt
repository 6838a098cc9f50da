/*
 * Turns taps on a PreviewView into CameraX focus and metering at the touched point, and still
 * reports the tap to the view as a click.
 */
package ru.welvetec.android.ui.media

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState

private class CameraTapListener(
    private val view: PreviewView,
    private val cameraDelegate: MutableState<Camera?>,
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true here lets the detector go on to deliver onSingleTapUp.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        runCatching {
            cameraDelegate.value?.cameraControl?.startFocusAndMetering(
                FocusMeteringAction.Builder(view.meteringPointFactory.createPoint(e.x, e.y)).build(),
            )
        }
        view.performClick()
        return true
    }
}
