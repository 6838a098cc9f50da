/*
 * Draws the chat background from user preferences: a theme background fill, then either a radial
 * "aurora" glow or a "dots" or "grid" pattern whose strength follows the pattern opacity, and on
 * top an optional cropped photo under a black dim layer. ChatWallpaper reads UserPrefs and hands
 * the style key, pattern flag and opacity to chatWallpaper, which builds gradient and paths in a
 * cache and only paints them per frame.
 */
package ru.welvetec.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

// region Chat wallpaper

@Composable
fun ChatWallpaper(prefs: UserPrefs, modifier: Modifier = Modifier) {
    val photo = prefs.photoWallpaper
    Box(
        modifier = modifier.chatWallpaper(prefs.wallpaper, prefs.chatPattern, prefs.patternOpacity),
        contentAlignment = Alignment.TopStart,
    ) {
        // The photo appears only when the flag is set and a file path is stored; otherwise only
        // the modifier's drawing shows.
        if (prefs.photoWallpaperEnabled && photo != null) {
            AsyncImage(
                model = File(photo),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Dim is clamped to 0..70 percent, so 50 gives alpha 0.5 and 90 gives 0.7.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = prefs.photoWallpaperDim.coerceIn(0, 70) / 100f)),
            )
        }
    }
}

@Composable
fun Modifier.chatWallpaper(key: String, enabled: Boolean, opacity: Int): Modifier {
    val colors = WelveTecThemeTokens.colors
    // The cache builder is rebuilt only when one of its inputs changes
    val onBuildDrawCache: CacheDrawScope.() -> DrawResult = remember(opacity, colors, enabled, key) {
        {
            val step = 24.dp.toPx()
            // Opacity 50 gives alpha 0.5, so the pattern gets alpha 0.06 and the glow's brand stop
            // gets 0.09.
            val alpha = opacity.coerceIn(0, 100) / 100f
            val pattern = colors.foreground.copy(alpha = 0.12f * alpha)
            // The radius is at least 1px so a zero-width size still yields a positive gradient
            // radius.
            val glow = Brush.radialGradient(
                colors = listOf(colors.brand.copy(alpha = 0.18f * alpha), colors.background),
                center = Offset(size.width * 0.30f, size.height * 0.20f),
                radius = size.width.coerceAtLeast(1f),
            )
            // "aurora" and unknown keys produce no path; aurora is drawn from the glow instead.
            val path = when {
                !enabled -> null
                key == "dots" -> Path().apply {
                    var x = step / 2
                    // Dots of 1dp radius sit at the centers of 24dp cells, starting half a step in
                    // from each edge.
                    while (x < size.width) { var y = step / 2; while (y < size.height) { addOval(Rect(Offset(x, y), 1.dp.toPx())); y += step }; x += step }
                }
                key == "grid" -> Path().apply {
                    var x = 0f; while (x < size.width) { moveTo(x, 0f); lineTo(x, size.height); x += step }
                    var y = 0f; while (y < size.height) { moveTo(0f, y); lineTo(size.width, y); y += step }
                }
                else -> null
            }
            // Grid lines are stroked thinly, while dot ovals are filled with the default fill
            // style.
            val gridStroke = Stroke(width = 0.5.dp.toPx())
            onDrawBehind {
                drawRect(colors.background)
                if (enabled && key == "aurora") drawRect(glow)
                if (path != null) if (key == "grid") drawPath(path, pattern, style = gridStroke) else drawPath(path, pattern)
            }
        }
    }
    // drawWithCache reruns the builder when the draw size changes or a new remembered lambda
    // arrives.
    return drawWithCache(onBuildDrawCache)
}

// endregion
