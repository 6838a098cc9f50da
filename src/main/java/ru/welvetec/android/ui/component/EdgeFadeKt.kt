/*
 * Fades a composable's content toward transparency, or toward a known background colour, over a
 * band at the top and at the bottom. The gradients, band rectangles and paint are built once per
 * size in drawWithCache, while protectedBounds is read again on every draw. Each draw takes one of
 * three routes. If the background is known and no rect is protected, it paints cover gradients
 * over the content. If a rect is protected or the bands overlap, it masks the whole content in one
 * offscreen layer. Otherwise it clips the middle and fades each band in its own layer.
 */
package ru.welvetec.android.ui.component

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.edgeFade(
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
    topSpan: Dp = 44.dp,
    bottomClearance: Dp = 0.dp,
    background: Color? = null,
    protectedBounds: () -> Rect? = { null },
) = drawWithCache {
        // The top band runs from topFadeStart to topY, reaching full opacity at topY; with top =
        // 100px and topSpan = 44px it spans 56..100, and with top = 20px the start clamps to 0,
        // giving 0..20.
        val topY = top.toPx().coerceAtLeast(0f)
        // The bottom band runs from bottomY down to bottomFadeEnd; with height 800, bottom = 60px
        // and no clearance it spans 740..800.
        val bottomY = size.height - bottom.toPx().coerceAtLeast(0f)
        val topFadeStart = (topY - topSpan.toPx()).coerceIn(0f, topY)
        val bottomFadeEnd = size.height - bottomClearance.toPx().coerceAtLeast(0f)
        val topGradient = edgeGradient(
            start = topFadeStart,
            end = topY,
            topColor = Color.Transparent,
            bottomColor = Color.Black,
        )
        val bottomGradient = edgeGradient(
            start = bottomY,
            end = bottomFadeEnd,
            topColor = Color.Black,
            bottomColor = Color.Transparent,
        )
        // Both bands are clamped into 0..height so they stay inside the drawable area when the
        // insets exceed the size.
        val topRect = Rect(0f, topFadeStart.coerceAtMost(size.height), size.width, topY.coerceAtMost(size.height))
        val bottomRect = Rect(0f, bottomY.coerceAtLeast(0f), size.width, bottomFadeEnd.coerceAtLeast(0f))
        // Solid background-coloured gradients painted over the content when the background is known.
        val topCover = background?.let { edgeGradient(topFadeStart, topY, it, it.copy(alpha = 0f)) }
        val bottomCover = background?.let { edgeGradient(bottomY, bottomFadeEnd, it.copy(alpha = 0f), it) }
        val fadePaint = Paint()

        onDrawWithContent {
            val exceptRect = protectedBounds()

            // Known background: fill the fade bands with solid tones instead of alpha-masking the content.
            // A protected rect still needs the masked branch so that it shows through.
            if (background != null && exceptRect == null && topY <= bottomY && bottomY <= bottomFadeEnd) {
                drawContent()
                // The cover starts at 0 rather than topFadeStart because a vertical gradient
                // clamps by default, so the area above the band is painted solid background.
                topCover?.let { drawRect(it, size = Size(size.width, topRect.bottom)) }
                bottomCover?.let { drawRect(it, topLeft = Offset(0f, bottomRect.top), size = Size(size.width, size.height - bottomRect.top)) }
                return@onDrawWithContent
            }

            // This branch handles a protected rect, or bands that cross or run backwards, where
            // per-band clipping cannot express the result.
            if (exceptRect != null || topY > bottomY || bottomY > bottomFadeEnd) {
                val layerCanvas = drawContext.canvas
                try {
                    // The layer keeps the DstIn masking below confined to this content, so
                    // whatever lies underneath is not erased.
                    layerCanvas.saveLayer(Rect(Offset.Zero, size), fadePaint)
                    drawContent()

                    fun eraseRange(start: Float, end: Float) {
                        val clippedStart = start.coerceAtLeast(0f)
                        // Empty or inverted ranges are skipped; for example, eraseRange(0, 0) does
                        // nothing when topFadeStart is 0.
                        if (end <= clippedStart) return

                        // Transparent drawn with DstIn multiplies the destination alpha by zero,
                        // clearing the content in this range.
                        drawRect(
                            color = Color.Transparent,
                            topLeft = Offset(0f, clippedStart),
                            size = Size(size.width, end - clippedStart),
                            blendMode = BlendMode.DstIn,
                        )
                    }

                    fun mask() {
                        topGradient?.let { drawRect(it, blendMode = BlendMode.DstIn) }
                        bottomGradient?.let { drawRect(it, blendMode = BlendMode.DstIn) }

                        // These calls clear everything above the top band and below the bottom
                        // band, matching what the split route never draws.
                        eraseRange(0f, topFadeStart)
                        eraseRange(bottomFadeEnd, size.height)
                    }

                    if (exceptRect == null) {
                        mask()
                    } else {
                        // Keep the protected rect unmasked by clipping it out.
                        val exceptPath = Path()
                        exceptPath.addRect(exceptRect)
                        val drawCtx = drawContext
                        val layerSize = drawCtx.size
                        drawCtx.canvas.save()
                        try {
                            // Difference clipping leaves the protected rect out of every mask
                            // draw, so it keeps full opacity.
                            drawCtx.transform.clipPath(exceptPath, ClipOp.Difference)
                            mask()
                        } finally {
                            drawCtx.canvas.restore()
                            drawCtx.size = layerSize
                        }
                    }
                } finally {
                    layerCanvas.restore()
                }
            } else {
                // The middle region between the bands is drawn unmasked; it is skipped when topY
                // equals bottomY.
                if (topY < bottomY) {
                    val drawCtx = drawContext
                    val layerSize = drawCtx.size
                    drawCtx.canvas.save()
                    try {
                        drawCtx.transform.clipRect(0f, topY, size.width, bottomY, ClipOp.Intersect)
                        drawContent()
                    } finally {
                        drawCtx.canvas.restore()
                        drawCtx.size = layerSize
                    }
                }

                // Each band redraws the content inside its own clipped layer and multiplies it by
                // the gradient, so only that strip is faded. Content above topFadeStart and below
                // bottomFadeEnd is never drawn on this route.
                fun drawFadeRect(rect: Rect, gradient: Brush?) {
                    if (gradient == null || rect.isEmpty) return

                    val drawCtx = drawContext
                    val layerSize = drawCtx.size
                    drawCtx.canvas.save()
                    try {
                        drawCtx.transform.clipRect(rect.left, rect.top, rect.right, rect.bottom, ClipOp.Intersect)
                        val bandCanvas = drawContext.canvas
                        try {
                            bandCanvas.saveLayer(rect, fadePaint)
                            drawContent()
                            drawRect(
                                brush = gradient,
                                topLeft = rect.topLeft,
                                size = rect.size,
                                blendMode = BlendMode.DstIn,
                            )
                        } finally {
                            bandCanvas.restore()
                        }
                    } finally {
                        drawCtx.canvas.restore()
                        drawCtx.size = layerSize
                    }
                }

                drawFadeRect(topRect, topGradient)
                drawFadeRect(bottomRect, bottomGradient)
            }
        }
    }.graphicsLayer()

private fun edgeGradient(start: Float, end: Float, topColor: Color, bottomColor: Color): Brush? {
    // Returns null for a zero-height or inverted span, such as top = 0, so callers skip that band;
    // the negated comparison also rejects NaN.
    if (!(start < end)) return null
    return Brush.verticalGradient(
        colors = listOf(topColor, bottomColor),
        startY = start,
        endY = end,
    )
}
