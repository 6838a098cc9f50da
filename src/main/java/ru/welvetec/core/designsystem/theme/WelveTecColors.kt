package ru.welvetec.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Resolved chrome color roles for the active theme, plus the brand/status, glass
 * and hairline roles.
 */
data class WelveTecColors(
    val background: Color,
    val foreground: Color,
    val card: Color,
    val muted: Color,
    val mutedForeground: Color,
    val border: Color,
    val accent: Color,
    val bubbleOut: Color,
    val bubbleIn: Color,
    val brand: Color,
    val brandForeground: Color,
    val brandContent: Color,
    val brandContainer: Color,
    /** Frame color for the brand mark; transparent unless a theme sets it. */
    val brandOutline: Color = Color.Transparent,
    val primary: Color,
    val primaryForeground: Color,
    val online: Color,
    /** Destructive-action tint. */
    val danger: Color,
    val glassFill: Color,
    val glassBorder: Color,
    val hairline: Color,
    /** True for the dark theme. */
    val isDark: Boolean,
) {
    /** Disabled-control content: the muted foreground at 65% alpha. */
    val disabledContent: Color get() = mutedForeground.copy(alpha = 0.65f)
}
