/*
 * Maps a folder's stored color key, icon or id to one of nine swatch colors, and draws a picker
 * over them. forFolder turns the saved strings into an entry. tint turns that entry into a
 * concrete Color for the current light or dark palette. FolderIconColorPicker draws every entry as
 * a tappable circle and reports taps through onChange, while the caller keeps and passes back the
 * selected value.
 */
package ru.welvetec.android.ui.chats

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Фиксированный набор цветов иконки папки входящих.
 * Светлый/тёмный тон зависит от темы.
 */
enum class FolderIconColor(
    val key: String,
    @StringRes val label: Int,
    private val light: Color = Color.Unspecified,
    private val dark: Color = Color.Unspecified,
) {
    /**
     * Theme keeps the Unspecified defaults for both tones; tint never reads them, because for this
     * entry it returns the theme foreground instead.
     */
    Theme("gray", R.string.inbox_folder_color_theme),
    Red("red", R.string.inbox_folder_color_red, Color(0xFFB91C1C), Color(0xFFF87171)),
    Orange("orange", R.string.inbox_folder_color_orange, Color(0xFFC2410C), Color(0xFFFB923C)),
    Amber("amber", R.string.inbox_folder_color_amber, Color(0xFF92400E), Color(0xFFFBBF24)),
    Green("green", R.string.inbox_folder_color_green, Color(0xFF047857), Color(0xFF34D399)),
    Teal("teal", R.string.inbox_folder_color_teal, Color(0xFF0F766E), Color(0xFF2DD4BF)),
    Blue("blue", R.string.inbox_folder_color_blue, Color(0xFF1D4ED8), Color(0xFF60A5FA)),
    Purple("purple", R.string.inbox_folder_color_purple, Color(0xFF6D28D9), Color(0xFFA78BFA)),
    Pink("pink", R.string.inbox_folder_color_pink, Color(0xFFBE185D), Color(0xFFF472B6)),
    ;

    /**
     * Picks the color for the active palette: Theme follows colors.foreground, and every other
     * entry uses dark when colors.isDark is set and light otherwise.
     */
    fun tint(colors: WelveTecColors): Color =
        if (this == Theme) colors.foreground
        else if (colors.isDark) dark else light

    companion object {
        /**
         * Цвет папки: явный выбор по ключу либо умолчание по иконке
         * (или по id, если иконка не задана).
         */
        fun forFolder(id: String?, icon: String?, color: String?): FolderIconColor {
            // A non-null color key decides on its own: an unknown key such as "cyan" yields Theme
            // without looking at icon or id.
            if (color != null) {
                return entries.find { it.key == color } ?: Theme
            }
            // A blank or null icon falls back to id; for example, icon "" with id "all" gives
            // Blue, while a null icon with a null id reaches else and gives Theme.
            return when (icon?.takeIf { it.isNotBlank() } ?: id) {
                "home" -> Green
                "users" -> Purple
                "message" -> Blue
                "bookmark" -> Amber
                "star" -> Amber
                "radio" -> Teal
                "briefcase" -> Amber
                "gamepad" -> Purple
                "android:drafts" -> Teal
                "all" -> Blue
                "unread" -> Amber
                "direct" -> Blue
                "channels" -> Teal
                "groups" -> Purple
                "code" -> Green
                "heart" -> Pink
                "user" -> Blue
                "music" -> Pink
                "coffee" -> Orange
                else -> Theme
            }
        }
    }
}

/** Выбор цвета иконки — ряд сэмплов, текущий выделен кольцом. */
@Composable
fun FolderIconColorPicker(
    value: FolderIconColor,
    onChange: (FolderIconColor) -> Unit,
) {
    // The same token set feeds the label color, the selection ring and each swatch's tint, so all
    // of them switch together with the theme.
    val colors = WelveTecThemeTokens.colors
    Text(
        text = stringResource(R.string.inbox_folder_color),
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        color = colors.mutedForeground,
        style = MaterialTheme.typography.labelMedium,
    )
    // selectableGroup, together with the RadioButton role on each swatch, lets accessibility
    // services treat the circles as one single-choice group.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Swatches appear in enum declaration order, so reordering the entries also reorders the
        // picker.
        FolderIconColor.entries.forEach { color ->
            val label = stringResource(color.label)
            val selected = color == value
            // The 48 dp clickable circle gives a larger touch target than the 24 dp swatch drawn
            // inside it, and the label becomes its spoken description.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .selectable(
                        selected = selected,
                        onClick = { onChange(color) },
                        role = Role.RadioButton,
                    )
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                // The 32 dp ring is drawn first, so it sits behind the 24 dp swatch and shows as
                // an outline with a thin gap around the fill.
                if (selected) {
                    Box(
                        Modifier
                            .size(32.dp)
                            .border(1.5.dp, colors.foreground, CircleShape),
                    )
                }
                Box(
                    Modifier
                        .size(24.dp)
                        .background(color.tint(colors), CircleShape),
                )
            }
        }
    }
}
