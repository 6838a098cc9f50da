/*
 * Builds the appearance settings detail screen, one group of rows for each AppearanceCategory.
 * Rows show values from the SettingsUiState given at construction. Every user change goes straight
 * to a SettingsViewModel setter, and nothing is stored here, so the screen shows a new value only
 * once a newer state reaches it. Some rows appear only for certain prefs, such as the wallpaper
 * mode or the surface material. Most rows are separated by AppearanceDivider.
 */
package ru.welvetec.android.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.GlassTier
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * All three dependencies are fixed at construction. A caller that keeps an old instance will keep
 * rendering the old prefs.
 */
internal class AppearanceSectionContent(
    private val state: SettingsUiState,
    private val viewModel: SettingsViewModel,
    private val wallpaperPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    @Composable
    operator fun ColumnScope.invoke(category: AppearanceCategory) {
        when (category) {
            AppearanceCategory.Color -> {
                PreferenceChoices(
                    title = stringResource(R.string.settings_theme),
                    selectedValue = if (state.prefs.themeAuto) "system" else state.prefs.theme,
                    options = listOf(
                        "dark" to stringResource(R.string.settings_theme_dark),
                        "light" to stringResource(R.string.settings_theme_light),
                        "system" to stringResource(R.string.settings_theme_system),
                    ),
                    enabled = true,
                    onSelect = viewModel::setTheme,
                    inDetail = true,
                )
                AppearanceDivider()
                AccentChoices(selectedValue = state.prefs.accent, onSelect = viewModel::setAccent, inDetail = true)
            }
            AppearanceCategory.Chat -> {
                WallpaperChoices(
                    prefs = state.prefs,
                    busy = state.wallpaperBusy,
                    onSelectStyle = viewModel::setWallpaper,
                    onPickPhoto = { wallpaperPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onSelectPhoto = viewModel::enablePhotoWallpaper,
                    onRemovePhoto = viewModel::resetPhotoWallpaper,
                    inDetail = true,
                )
                // The dim slider needs both the photo mode and a stored photo. If photo mode is
                // enabled but no photo is set, the slider stays hidden.
                if (state.prefs.photoWallpaperEnabled && state.prefs.photoWallpaper != null) {
                    AppearanceDivider()
                    PercentPreference(
                        title = stringResource(R.string.appearance_photo_dim),
                        description = stringResource(R.string.appearance_photo_dim_description),
                        value = state.prefs.photoWallpaperDim,
                        range = 0f..70f,
                        enabled = !state.wallpaperBusy,
                        onValueChange = viewModel::setPhotoWallpaperDim,
                        step = 5,
                        inDetail = true,
                    )
                }
                // Because this condition requires photoWallpaperEnabled to be false, it can never
                // be true together with the dim condition above. At most one of the two sliders is
                // shown.
                if (!state.prefs.photoWallpaperEnabled && state.prefs.chatPattern && state.prefs.wallpaper != "plain") {
                    AppearanceDivider()
                    PercentPreference(
                        title = stringResource(R.string.settings_pattern_opacity),
                        value = state.prefs.patternOpacity,
                        range = 0f..100f,
                        enabled = true,
                        onValueChange = viewModel::setPatternOpacity,
                        step = 5,
                        inDetail = true,
                    )
                }
                AppearanceDivider()
                // The chat text scale is always shown, whatever the wallpaper mode, within 85 to
                // 130 in steps of 5.
                PercentPreference(
                    title = stringResource(R.string.settings_chat_text_scale),
                    description = stringResource(R.string.settings_chat_text_scale_desc),
                    value = state.prefs.chatTextScale,
                    range = 85f..130f,
                    enabled = true,
                    onValueChange = viewModel::setChatTextScale,
                    step = 5,
                    inDetail = true,
                )
                AppearanceDivider()
                // setMsgDensity receives the key "normal" or "dense".
                PreferenceChoices(
                    title = stringResource(R.string.settings_message_density),
                    selectedValue = state.prefs.msgDensity,
                    options = listOf(
                        "normal" to stringResource(R.string.settings_density_normal),
                        "dense" to stringResource(R.string.settings_density_dense),
                    ),
                    enabled = true,
                    onSelect = viewModel::setMsgDensity,
                    inDetail = true,
                )
            }
            AppearanceCategory.Material -> {
                MaterialChoices(prefs = state.prefs, onSelect = viewModel::setSurfaceMaterial, inDetail = true)
                // Any material other than "solid" exposes transparency, capped at 35. No step is
                // passed here, unlike the other sliders, so PercentPreference's own default
                // applies.
                if (state.prefs.surfaceMaterial != "solid") {
                    AppearanceDivider()
                    PercentPreference(
                        title = stringResource(R.string.settings_surface_transparency),
                        description = stringResource(R.string.settings_surface_transparency_desc),
                        value = state.prefs.surfaceTransparency,
                        range = 0f..35f,
                        enabled = true,
                        onValueChange = viewModel::setSurfaceTransparency,
                        inDetail = true,
                    )
                }
                // Glass strength appears only for "glass", so it never shows for "solid" or any
                // other material.
                if (state.prefs.surfaceMaterial == "glass") {
                    AppearanceDivider()
                    PercentPreference(
                        title = stringResource(R.string.settings_glass_strength),
                        value = state.prefs.glassStrength,
                        range = 0f..100f,
                        enabled = true,
                        onValueChange = viewModel::setGlassStrength,
                        step = 5,
                        inDetail = true,
                    )
                    // Glass is on but the current tier can't render blur
                    val degradedGlass = state.prefs.glassStrength > 0 && WelveTecThemeTokens.glassTier != GlassTier.Blur
                    // A strength of 0 never shows the note, even on a non-blur tier. For example,
                    // strength 40 on a tier other than Blur shows it.
                    if (degradedGlass) Note(stringResource(R.string.settings_glass_limited))
                }
                AppearanceDivider()
                // The motion toggle sits outside the material conditions, so it shows for every
                // material.
                ToggleRow(stringResource(R.string.settings_motion), stringResource(R.string.settings_motion_desc), state.prefs.motion, viewModel::setMotion, inDetail = true)
            }
            AppearanceCategory.Text -> {
                // The UI scale range, 85 to 120, is narrower at the top than the chat text scale
                // range of 85 to 130.
                PercentPreference(
                    title = stringResource(R.string.settings_ui_scale),
                    description = stringResource(R.string.settings_ui_scale_desc),
                    value = state.prefs.uiScale,
                    range = 85f..120f,
                    enabled = true,
                    onValueChange = viewModel::setUiScale,
                    step = 5,
                    inDetail = true,
                )
                AppearanceDivider()
                // setUiFont receives one of "system", "rounded", "serif" or "mono".
                PreferenceChoices(
                    title = stringResource(R.string.settings_font),
                    selectedValue = state.prefs.uiFont,
                    options = listOf(
                        "system" to stringResource(R.string.settings_font_system),
                        "rounded" to stringResource(R.string.settings_font_rounded),
                        "serif" to stringResource(R.string.settings_font_serif),
                        "mono" to stringResource(R.string.settings_font_mono),
                    ),
                    enabled = true,
                    onSelect = viewModel::setUiFont,
                    inDetail = true,
                )
                AppearanceDivider()
                // The compact toggle passes the current flag, and setCompact receives each toggle
                // change.
                ToggleRow(stringResource(R.string.settings_compact), stringResource(R.string.settings_compact_desc), state.prefs.compact, viewModel::setCompact, inDetail = true)
            }
        }
    }
}
