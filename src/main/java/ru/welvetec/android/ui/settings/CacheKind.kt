/*
 * Sorts cached storage into labeled kinds and gives each one a display color.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.ui.graphics.Color
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecAccents

internal enum class CacheKind(val labelRes: Int, private val accentKey: String? = null) {
    Media(R.string.settings_cache_media, "blue"),
    Voice(R.string.settings_cache_voice, "green"),
    Music(R.string.settings_cache_music, "violet"),
    Other(R.string.settings_cache_other),
    ;

    /**
     * Kinds without an accent key (only Other) fall back to the theme's muted foreground. The
     * others look their key up in WelveTecAccents.
     */
    fun color(colors: WelveTecColors): Color = accentKey?.let(WelveTecAccents::getValue) ?: colors.mutedForeground
}
