/*
 * Blurs a graphics layer by the radius that the lambda gives when the layer block runs, and reuses
 * one BlurEffect for each whole-pixel radius through a shared LRU cache.
 */
package ru.welvetec.android.ui.chat

import android.util.LruCache
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

private val blurEffects = LruCache<Int, BlurEffect>(32)

fun Modifier.contextBlur(radius: () -> Dp): Modifier =
    graphicsLayer { applyContextBlur(radius()) }

fun GraphicsLayerScope.applyContextBlur(radius: Dp) {
    val pixels = radius.roundToPx()
    // A radius that rounds to zero pixels or less clears the effect.
    renderEffect = if (pixels <= 0) {
        null
    } else {
        blurEffects.get(pixels) ?: BlurEffect(
            pixels.toFloat(),
            pixels.toFloat(),
            TileMode.Decal
        ).also { blurEffects.put(pixels, it) }
    }
}
