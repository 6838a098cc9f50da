/*
 * Draws a rounded square avatar filled with a two-color gradient taken from a profile color,
 * showing either a remote image or up to two initials, with an optional online dot in the
 * bottom-right corner. The gradient is remembered per seed and profileColor, the initials per
 * name, and the resolved URL per avatarUrl, so recomposition recomputes them only when those
 * inputs change.
 */
package ru.welvetec.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints

@Composable
fun Avatar(
    seed: String,
    name: String,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null,
    size: Dp = 52.dp,
    isOnline: Boolean = false,
    showPresence: Boolean = false,
    profileColor: String? = null,
    presenceBorderColor: Color = WelveTecThemeTokens.colors.background,
) {
    val colors = WelveTecThemeTokens.colors
    // The corner radius is 32% of the size, clamped to 12–26; the default 52dp gives about 16.6dp,
    // and 100dp clamps to 26dp.
    val cornerRadius = (size.value * 0.32f).coerceIn(12f, 26f).dp
    val gradientBrush = remember(seed, profileColor) {
        // A null or blank profileColor falls back to a color derived from seed, so the same seed
        // always gets the same gradient.
        val color = profileColor?.takeIf { it.isNotBlank() } ?: profileColorForId(seed)
        // "#RRGGBB" -> opaque ARGB value
        val stops = profileGradientHex(color)
            .take(2)
            .map { Color(("FF" + it.drop(1)).toLong(16)) }
        Brush.linearGradient(colors = stops)
    }
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(cornerRadius))
                .background(gradientBrush),
            contentAlignment = Alignment.Center,
        ) {
            // A whitespace-only avatarUrl counts as missing, so the initials are shown instead of
            // an image.
            if (avatarUrl.isNullOrBlank()) {
                val initialsText = remember(name) {
                    // Splitting on runs of whitespace gives "anna maria lee" → "AM" and "bob" →
                    // "BO", while a blank name yields "?".
                    name.trim().split(Regex("\\s+"))
                        .filter { it.isNotEmpty() }
                        .let { parts ->
                            when {
                                parts.isEmpty() -> "?"
                                parts.size == 1 -> parts[0].take(2).uppercase()
                                else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
                            }
                        }
                }
                Text(
                    text = initialsText,
                    color = Color.White,
                    fontSize = (size.value * 0.36f).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // The URL is passed through WelveTecEndpoints.absolute before loading.
                val url = remember(avatarUrl) { WelveTecEndpoints.absolute(avatarUrl) }
                // The image sits inside the clipped box, so its corners follow the rounded shape,
                // and Crop fills the tile.
                AsyncImage(
                    model = url,
                    contentDescription = name,
                    modifier = Modifier.size(size),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The dot appears only when both flags are true. It is 26% of the size (about 13.5dp at
        // 52dp), and its 2dp ring in presenceBorderColor separates it from the tile.
        if (showPresence && isOnline) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.26f)
                    .border(2.dp, presenceBorderColor, CircleShape)
                    .background(colors.online, CircleShape),
            )
        }
    }
}
