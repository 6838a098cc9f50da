/*
 * Defines the dark and light color palettes, shared default spacing and type tokens, and a fixed
 * list of avatar gradient pairs. avatarPaletteIndex maps any string to a position in that list, so
 * the same seed always picks the same gradient.
 */
package ru.welvetec.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/** Тёмная палитра. */
val WelveTecDarkColors = WelveTecColors(
    background = Color(0xFF121214),
    foreground = Color(0xFFF2F2F3),
    card = Color(0xFF1A1A1D),
    muted = Color(0xFF252528),
    mutedForeground = Color(0xFFA0A0A7),
    border = Color(0xFF303034),
    accent = Color(0xFF252528),
    bubbleOut = Color(0xFF33211A),
    bubbleIn = Color(0xFF1A1A1D),
    brand = Color(0xFFE85002),
    brandForeground = Color(0xFFF2F2F3),
    brandContent = Color(0xFFFF773D),
    brandContainer = Color(0xFF33211A),
    primary = Color(0xFFF2F2F3),
    primaryForeground = Color(0xFF0A0A0B),
    online = Color(0xFF22C55E),
    danger = Color(0xFFF87171),
    glassFill = Color.White.copy(alpha = 0.08f),
    glassBorder = Color.White.copy(alpha = 0.06f),
    hairline = Color(0xFF27272B),
    isDark = true,
)

/** Светлая палитра. */
val WelveTecLightColors = WelveTecColors(
    background = Color(0xFFFFFFFF),
    foreground = Color(0xFF0F1417),
    card = Color(0xFFFFFFFF),
    muted = Color(0xFFF2F4F6),
    mutedForeground = Color(0xFF6B7480),
    border = Color(0xFFE6E9EC),
    accent = Color(0xFFECEEF1),
    bubbleOut = Color(0xFFF1E0D9),
    bubbleIn = Color(0xFFF2F4F6),
    brand = Color(0xFFE85002),
    brandForeground = Color(0xFF14181C),
    brandContent = Color(0xFFAE3C00),
    brandContainer = Color(0xFFF1E0D9),
    primary = Color(0xFF14181C),
    primaryForeground = Color(0xFFFFFFFF),
    online = Color(0xFF16A34A),
    danger = Color(0xFFB42332),
    glassFill = Color.Black.copy(alpha = 0.06f),
    glassBorder = Color(0xFF0F1417).copy(alpha = 0.08f),
    hairline = Color(0xFFE7EAEE),
    isDark = false,
)

/**
 * Single shared instance built entirely from the WelveTecSpacing defaults.
 */
val WelveTecSpacingTokens = WelveTecSpacing()

/**
 * Single shared instance built from the WelveTecTypeTokens defaults.
 */
val WelveTecTypeTokenSet = WelveTecTypeTokens()

/**
 * Пары цветов градиентов аватарок.
 */
val WelveTecAvatarGradients: List<Pair<Color, Color>> =
    listOf(
        Color(0xFFFF885E) to Color(0xFFFF516A),
        Color(0xFFFFCD6A) to Color(0xFFFFA85C),
        Color(0xFF82B1FF) to Color(0xFF665FFF),
        Color(0xFFA0DE7E) to Color(0xFF54CB68),
        Color(0xFF53EDD6) to Color(0xFF28C9B7),
        Color(0xFF72D5FD) to Color(0xFF2A9EF1),
        Color(0xFFE0A2F3) to Color(0xFFD669ED),
    )

/**
 * Индекс палитры аватарки по строке: полиномиальный хэш с основанием 31,
 * приведённый к неотрицательному индексу в [WelveTecAvatarGradients].
 */
fun avatarPaletteIndex(seed: String): Int {
    // An empty seed skips the loop and leaves h at 0, giving index 0.
    var h = 0
    for (ch in seed) {
        // Int arithmetic wraps silently on overflow, so long seeds can make h negative; the result
        // still depends only on the characters and their order.
        h = h * 31 + ch.code
    }
    // Changing the list length changes the index computed for existing seeds.
    val n = WelveTecAvatarGradients.size
    // Kotlin % keeps the sign of the dividend, so adding n and taking % again moves negatives into
    // 0 to n-1; with n 7, h -10 gives -3, then 4, and seed "a" (h 97) gives 6.
    return ((h % n) + n) % n
}
