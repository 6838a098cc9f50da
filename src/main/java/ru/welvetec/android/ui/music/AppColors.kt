package ru.welvetec.android.ui.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Colours of the music panes' notes. They read the current theme, so they follow light and dark
 * palettes and work only during composition.
 */
internal object AppColors {
    val MutedText: Color
        @Composable
        get() = WelveTecThemeTokens.colors.mutedForeground
}
