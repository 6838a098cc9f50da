/*
 * The building blocks of the settings sections: cards, navigation rows, toggles, percent sliders,
 * choice chips and the appearance pickers. A row with inDetail = true sits inside a card that
 * holds several rows; otherwise it draws its own card. None of them keeps the preference: each
 * shows the value it is given and reports a change through its callback.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.component.GlassCard
import ru.welvetec.core.designsystem.component.ThinSlider
import ru.welvetec.core.designsystem.theme.WelveTecAccents
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/** A full-width card whose children stack in a column. */
@Composable
internal fun ProfileCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spacing = WelveTecThemeTokens.spacing
    // The caller's modifier comes first and fillMaxWidth is added after it, so a width the caller
    // sets still limits the card.
    GlassCard(modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(spacing.lg),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) { content() }
    }
}

/** Rows inside a card share the card; a standalone row gets one of its own. */
@Composable
private fun DetailFrame(inDetail: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Inside a shared card the rows get only a column with the same sm spacing that ProfileCard
    // uses between children. The card, its lg padding and its width come from the enclosing card,
    // so rows look alike inside and outside one.
    if (inDetail) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.sm)) { content() }
    } else {
        ProfileCard(content = content)
    }
}

/** Hairline between the rows of one card. */
@Composable
internal fun AppearanceDivider() {
    // Padding comes before height, so the box is 1.dp tall with xs space above and below. The
    // background is applied after the height, so it colours only the 1.dp strip and not the
    // padding.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = WelveTecThemeTokens.spacing.xs)
            .height(1.dp)
            .background(WelveTecThemeTokens.colors.hairline),
    )
}

/** Small muted explanatory text. */
@Composable
internal fun Note(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = WelveTecThemeTokens.colors.mutedForeground,
        fontSize = 13.sp,
    )
}

/** Title with an optional description under it. */
@Composable
private fun RowTexts(title: String, description: String?, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val colors = WelveTecThemeTokens.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // enabled changes only the title's colour; the description keeps the muted colour either
        // way.
        Text(
            text = title,
            color = if (enabled) colors.foreground else colors.disabledContent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        // A null, empty or blank description drops the second line entirely, so a title alone has
        // no empty line under it.
        if (!description.isNullOrBlank()) {
            Text(text = description, color = colors.mutedForeground, fontSize = 13.sp)
        }
    }
}

/** A row that opens something: icon, title, description and a chevron. */
@Composable
internal fun SettingsRow(
    title: String,
    description: String?,
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    // Clip comes before clickable so the press ripple follows the inset shape. Padding comes after
    // it so the vertical padding is part of the touch area. The 52.dp minimum height keeps the row
    // tall even when it holds only a title.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(WelveTecShapes.inset)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A given leading slot replaces the brand icon tile altogether, and icon is then not
        // drawn.
        if (leading != null) {
            leading()
        } else {
            Box(
                Modifier.size(36.dp).clip(WelveTecShapes.inset).background(colors.brandContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ImageVector.vectorResource(icon), contentDescription = null, tint = colors.brandContent, modifier = Modifier.size(20.dp))
            }
        }
        RowTexts(title, description, Modifier.weight(1f))
        // Both icons are decorative. clickable merges the row's children, so the title and
        // description are what gets announced for the row.
        Icon(
            ImageVector.vectorResource(R.drawable.ic_mw_chevron_right),
            contentDescription = null,
            tint = colors.mutedForeground,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** A switch row; the whole row toggles. */
@Composable
internal fun ToggleRow(
    title: String,
    description: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    inDetail: Boolean = false,
    enabled: Boolean = true,
) {
    val colors = WelveTecThemeTokens.colors
    DetailFrame(inDetail) {
        // toggleable on the whole row with Role.Switch makes the row a single switch for taps and
        // accessibility, and onCheckedChange receives the opposite of checked. With enabled false,
        // taps are ignored and RowTexts shows the title in the disabled colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
            horizontalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowTexts(title, description, Modifier.weight(1f), enabled)
            // The row handles the click, so the switch itself only shows the value.
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.brandForeground,
                    checkedTrackColor = colors.brand,
                    uncheckedThumbColor = colors.mutedForeground,
                    uncheckedTrackColor = colors.muted,
                    uncheckedBorderColor = colors.border,
                ),
            )
        }
    }
}

/**
 * A percent slider. The value moves locally while dragging and is reported once, when the drag
 * ends, snapped to [step]; e.g. range 85..130 with step 5 offers 85, 90 ... 130.
 */
@Composable
internal fun PercentPreference(
    title: String,
    value: Int,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
    description: String? = null,
    step: Int = 1,
    inDetail: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    val start = range.start.roundToInt()
    // The range ends are rounded to whole percents, so 85f..130f gives 85 and 130. A stored value
    // outside them is clamped only in the draft: with value 200 the slider starts at 130, and
    // ending a drag there reports 130 because it differs from the stored 200.
    val end = range.endInclusive.roundToInt()
    // Restarts from the stored value whenever a newer one arrives.
    var draft by remember(value) { mutableIntStateOf(value.coerceIn(start, end)) }
    DetailFrame(inDetail) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RowTexts(title, description, Modifier.weight(1f), enabled)
            // The label shows the draft, so it follows the thumb during a drag before anything is
            // saved.
            Text("$draft%", color = colors.mutedForeground, fontSize = 14.sp)
        }
        // Each raw position snaps to the nearest multiple of step counted from start. With 85..130
        // and step 5, a raw 97.3 gives 12.3 / 5 rounded to 2, so 85 + 10 = 95. steps is (end -
        // start) / step - 1, here 45 / 5 - 1 = 8, and never below 0. The draft is reported only
        // when a drag finishes and only if it differs from value, so a drag that ends where it
        // began writes nothing.
        ThinSlider(
            value = draft.toFloat(),
            onValueChange = { raw ->
                draft = (start + ((raw - start) / step).roundToInt() * step).coerceIn(start, end)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            valueRange = range,
            steps = ((end - start) / step - 1).coerceAtLeast(0),
            onValueChangeFinished = { if (draft != value) onValueChange(draft) },
            label = title,
        )
    }
}

/** One chip of a choice row. */
@Composable
internal fun ChoiceChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    // An unselected chip has a half-alpha muted fill and the plain border; a selected chip swaps
    // both for brand colours. selectable with Role.RadioButton, inside the parent's
    // selectableGroup, lets accessibility read the chips as one set of options.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(WelveTecShapes.inset)
            .background(if (selected) colors.brandContainer else colors.muted.copy(alpha = 0.5f))
            .border(1.dp, if (selected) colors.brand else colors.border, WelveTecShapes.inset)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                // Disabled wins over selected here: a selected chip that is disabled keeps its
                // brand background and border, but its label turns to the disabled colour.
                !enabled -> colors.disabledContent
                selected -> colors.brandContent
                else -> colors.foreground
            },
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A titled row of chips, one per option key, with the selected key highlighted. */
@Composable
internal fun PreferenceChoices(
    title: String,
    selectedValue: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
    description: String? = null,
    inDetail: Boolean = false,
) {
    DetailFrame(inDetail) {
        RowTexts(title, description, enabled = enabled)
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(WelveTecThemeTokens.spacing.sm),
        ) {
            // Every chip gets weight 1f, so all share the width equally whatever their labels, and
            // a long label is cut with an ellipsis. A selectedValue that matches no key leaves
            // every chip unselected, and then any tap calls onSelect.
            options.forEach { (key, label) ->
                ChoiceChip(
                    label = label,
                    selected = key == selectedValue,
                    enabled = enabled,
                    // Choosing the selected option again writes nothing.
                    onClick = { if (key != selectedValue) onSelect(key) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The accent presets as colour dots. */
@Composable
internal fun AccentChoices(
    selectedValue: String,
    onSelect: (String) -> Unit,
    inDetail: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    DetailFrame(inDetail) {
        // There is no enabled argument, so the accent title and dots are always active.
        RowTexts(stringResource(R.string.settings_accent), stringResource(R.string.appearance_accent_description))
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Each preset is destructured into its key and colour. A dot's accessible name is the
            // raw key, and the selected dot gets a foreground-coloured ring plus a white check
            // whatever its own colour.
            WelveTecAccents.forEach { (key, color) ->
                val selected = key == selectedValue
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(2.dp, if (selected) colors.foreground else Color.Transparent, CircleShape)
                        .selectable(selected = selected, role = Role.RadioButton, onClick = { if (!selected) onSelect(key) })
                        .semantics { contentDescription = key },
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_check), contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

/**
 * Chat wallpaper: one of the patterns, or the photo kept on this device. The photo chip shows only
 * once a photo is stored; while [busy] a photo is being saved or removed and the photo actions wait.
 */
@Composable
internal fun WallpaperChoices(
    prefs: UserPrefs,
    busy: Boolean,
    onSelectStyle: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onSelectPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    inDetail: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    // hasPhoto only needs a stored photo; photoShown also needs photoWallpaperEnabled. Take a
    // stored photo that is switched off, with wallpaper "dots": the dots chip is selected, the
    // photo chip is visible but unselected, and tapping it calls onSelectPhoto. With the photo
    // switched on, the photo chip is selected instead.
    val hasPhoto = prefs.photoWallpaper != null
    val photoShown = hasPhoto && prefs.photoWallpaperEnabled
    DetailFrame(inDetail) {
        RowTexts(stringResource(R.string.settings_wallpaper), stringResource(R.string.settings_chat_pattern_desc))
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            // These keys must match the values stored in prefs.wallpaper. A stored key outside
            // these four leaves no pattern chip selected, and any pattern tap then calls
            // onSelectStyle.
            listOf(
                "plain" to R.string.settings_wall_plain,
                "dots" to R.string.settings_wall_dots,
                "grid" to R.string.settings_wall_grid,
                "aurora" to R.string.settings_wall_aurora,
            ).forEach { (key, label) ->
                // While the photo is shown no pattern counts as selected.
                val selected = !photoShown && prefs.wallpaper == key
                ChoiceChip(
                    label = stringResource(label),
                    selected = selected,
                    enabled = !busy,
                    // Picking the shown pattern again still hides a shown photo.
                    onClick = { if (!selected) onSelectStyle(key) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        if (hasPhoto) {
            ChoiceChip(
                label = stringResource(R.string.appearance_photo_mine),
                selected = photoShown,
                enabled = !busy,
                onClick = { if (!photoShown) onSelectPhoto() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The label colour is chosen here because an explicit Text colour overrides the one
            // TextButton would use when disabled. Without the busy check, the label would keep its
            // brand colour while the button ignores taps.
            TextButton(onClick = onPickPhoto, enabled = !busy) {
                Text(
                    stringResource(if (hasPhoto) R.string.appearance_photo_replace else R.string.appearance_photo_add),
                    color = if (busy) colors.disabledContent else colors.brandContent,
                )
            }
            if (hasPhoto) {
                TextButton(onClick = onRemovePhoto, enabled = !busy) {
                    Text(stringResource(R.string.appearance_photo_remove), color = if (busy) colors.disabledContent else colors.danger)
                }
            }
        }
        // The privacy note is shown whether or not a photo is stored.
        Note(stringResource(R.string.appearance_photo_private))
    }
}

/** Surface material: solid, glass or transparent. */
@Composable
internal fun MaterialChoices(
    prefs: UserPrefs,
    onSelect: (String) -> Unit,
    inDetail: Boolean = false,
) {
    // enabled is fixed at true. Because PreferenceChoices skips the selected key, onSelect only
    // receives a material that differs from prefs.surfaceMaterial.
    PreferenceChoices(
        title = stringResource(R.string.settings_material),
        description = stringResource(R.string.appearance_material_description),
        selectedValue = prefs.surfaceMaterial,
        options = listOf(
            "solid" to stringResource(R.string.settings_material_solid),
            "glass" to stringResource(R.string.settings_material_glass),
            "transparent" to stringResource(R.string.settings_material_transparent),
        ),
        enabled = true,
        onSelect = onSelect,
        inDetail = inDetail,
    )
}

/** Asks to clear the cache; there is nothing to clear while [total] is zero. */
@Composable
internal fun CacheClearButton(total: Long, onClick: () -> Unit) {
    // The button is disabled for any total of zero or below.
    PrimaryButton(
        text = stringResource(R.string.settings_cache_clear),
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = total > 0L,
    )
}
