package ru.welvetec.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/** Тёмная палитра. */
val WelveTecDarkColors = WelveTecColors(
    bg = Color(0xFF121214),
    fg = Color(0xFFF2F2F3),
    bgElev = Color(0xFF1A1A1D),
    bgElev2 = Color(0xFF252528),
    fg2 = Color(0xFFA0A0A7),
    divider = Color(0xFF303034),
    bgInput = Color(0xFF252528),
    outlineDim = Color(0xFF27272B),
    melodyCard = Color(0xFF1A1A1D),
    melodyPlayCircle = Color(0xFFE85002),
    accentPlay = Color(0xFF0A0A0B),
    accentUnread = Color(0xFFFF773D),
    avatarFallback = Color(0xFF33211A),
    textOnAccent = Color(0xFFF2F2F3),
    onlineDot = Color(0xFF0A0A0B),
    navPillActive = Color(0xFFF2F2F3),
    navPillActiveFg = Color(0xFFF87171),
    /** Полупрозрачный `#1A1A1D`. */
    navPillInactiveFg = Color(0xFF1A1A1D).copy(alpha = 0.74f),
    surfaceGlass = Color.White.copy(alpha = 0.08f),
    hairlineSolid = Color.White.copy(alpha = 0.06f),
    hairlineGlass = true,
)

/** Светлая палитра. */
val WelveTecLightColors = WelveTecColors(
    bg = Color(0xFFFFFFFF),
    fg = Color(0xFF0F1417),
    bgElev = Color(0xFFFFFFFF),
    bgElev2 = Color(0xFFF2F4F6),
    fg2 = Color(0xFF6B7480),
    divider = Color(0xFFE6E9EC),
    bgInput = Color(0xFFECEEF1),
    outlineDim = Color(0xFFE7EAEE),
    melodyCard = Color(0xFFFFFFFF),
    melodyPlayCircle = Color(0xFFE85002),
    accentPlay = Color(0xFF0A0A0B),
    accentUnread = Color(0xFFAE3C00),
    avatarFallback = Color(0xFFF1E0D9),
    textOnAccent = Color(0xFF14181C),
    onlineDot = Color(0xFFFFFFFF),
    navPillActive = Color(0xFF14181C),
    navPillActiveFg = Color(0xFFB42332),
    navPillInactiveFg = Color.White.copy(alpha = 0.72f),
    surfaceGlass = Color.Black.copy(alpha = 0.06f),
    hairlineSolid = Color(0xFF0F1417).copy(alpha = 0.08f),
    hairlineGlass = false,
)

/**
 * Shared instances built purely from the data classes' default values.
 */
val WelveTecSpacingTokens = WelveTecSpacing()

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
    // An empty seed leaves h at 0, giving index 0. Example: "ab" gives 97*31+98 = 3105, and 3105 %
    // 7 = 4.
    var h = 0
    for (ch in seed) {
        // Int arithmetic wraps silently on long seeds, so h may turn negative; the result stays
        // deterministic.
        h = h * 31 + ch.code
    }
    // The list must be non-empty: with n = 0 the modulo throws ArithmeticException.
    val n = WelveTecAvatarGradients.size
    // Kotlin % keeps the dividend's sign; adding n folds negatives into 0 until n-1. E.g. h = -10,
    // n = 7: -3 + 7 = 4.
    return ((h % n) + n) % n
}
