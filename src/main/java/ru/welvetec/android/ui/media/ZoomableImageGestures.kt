/*
 * Runs one pinch-zoom and pan gesture, from first touch until every pointer lifts, writing scale
 * and offset into caller-owned state and reporting each new scale.
 */
package ru.welvetec.android.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.zoomGestures(
    onZoomChanged: (Float) -> Unit,
    scaleState: MutableFloatState,
    offsetState: MutableState<Offset>,
) {
    var scale by scaleState
    var offset by offsetState
    // requireUnconsumed = false lets the gesture start even when another detector has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // Only pressed pointers are counted, so a finger that lifts mid-gesture drops out of the
        // count.
        val pointerCount = event.changes.count { it.pressed }

        // Only intercept multi-touch (pinch), or a single-touch pan while already zoomed; otherwise
        // the event is left untouched.
        if (pointerCount > 1 || scale > 1.02f) {
            val zoomChange = event.calculateZoom()
            // Scale is clamped to the range 1 to 5, so for example 4 × 1.5 = 6 becomes 5.
            scale = (scale * zoomChange).coerceIn(1f, 5f)

            val panChange = event.calculatePan()
            val viewportWidth = size.width
            val viewportHeight = size.height

            offset = if (scale > 1.02f) {
                // At scale 2 on a 1000 px wide viewport, maxX = 1000 × 1 / 2 = 500, so the scaled
                // image's edge never pans inside the viewport.
                val maxX = viewportWidth * (scale - 1f) / 2f
                val maxY = viewportHeight * (scale - 1f) / 2f
                val nextX = (offset.x + panChange.x).coerceIn(-maxX, maxX)
                val nextY = (offset.y + panChange.y).coerceIn(-maxY, maxY)
                Offset(nextX, nextY)
            } else {
                // At or near scale 1 the offset resets, which recenters the image.
                Offset.Zero
            }
            onZoomChanged(scale)

            // Consume only when there is actually something to apply.
            if (zoomChange != 1f || panChange != Offset.Zero) {
                event.changes.forEach { it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}
