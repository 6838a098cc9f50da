/*
 * Builds the scrolling body of a settings page as a composable that takes the header height
 * measured by its caller, so the list starts just below the header. With no section open it shows
 * the dashboard of sections filtered by the search query. Otherwise it renders the chosen
 * section's rows from the current UI state and sends edits to the view model. Tapping a dashboard
 * entry writes the shared section state that drives navigation, and account sections get an
 * offline notice while the state reports no connection.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import ru.welvetec.android.ui.component.edgeFade
import ru.welvetec.android.ui.component.tabBarSpace
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.android.update.hasUpdate
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

/** Settings page body — section list or the active section with an offline banner. */
@Composable
internal fun SettingsPageBody(
    spacing: WelveTecSpacing,
    current: SettingsSection?,
    performanceAvailable: Boolean,
    dashboardList: LazyListState,
    canvas: Color,
    updater: AppUpdater?,
    update: UpdateState?,
    query: State<String>,
    uiState: State<SettingsUiState>,
    focus: FocusManager,
    sectionState: MutableState<SettingsSection?>,
    viewModel: SettingsViewModel,
    onOpenNotes: () -> Unit,
): @Composable (Dp) -> Unit {
    // The header height arrives only when the caller invokes the lambda, so padding and fades are
    // computed here rather than up front; e.g. a 56dp header with spacing.md of 12dp puts the
    // first row 68dp down.
    return { headerHeight ->
        val contentPadding = headerHeight + spacing.md
        // Grouping runs only on the dashboard, since an open section never reads the groups and an
        // empty map avoids filtering work there.
        val groups = if (current == null) {
            matchingSettingsSections(query.value, performanceAvailable)
        } else {
            emptyMap()
        }
        // The notes shortcut is a search result only; it never shows on the plain dashboard.
        val notesFound = current == null && notesMatch(query.value)
        // The dashboard keeps its scroll position; each section gets a fresh list state.
        val listState = if (current == null) {
            dashboardList
        } else {
            rememberLazyListState()
        }
        // The fade and padding use the same top and bottom values, so rows dim exactly where the
        // header and tab bar overlap them.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .edgeFade(contentPadding, tabBarSpace, background = canvas),
            state = listState,
            contentPadding = PaddingValues(
                start = spacing.lg,
                top = contentPadding,
                end = spacing.lg,
                bottom = tabBarSpace,
            ),
            verticalArrangement = Arrangement.spacedBy(if (current == null) spacing.lg else spacing.sm),
        ) {
            when (current) {
                null -> {
                    // The update banner appears only on an unfiltered dashboard, so search results
                    // are not pushed down by it; all four conditions must hold.
                    if (updater != null && update != null && update.hasUpdate && query.value.isBlank()) {
                        item(key = "app-update") { AppUpdateBanner(updater, update) }
                    }
                    // Focus is cleared before navigating so the search field's keyboard closes as
                    // the section slides in.
                    sectionList(groups, uiState.value.user, onOpenNotes.takeIf { notesFound }) { section ->
                        focus.clearFocus()
                        sectionState.value = section
                    }
                }

                SettingsSection.Profile -> profileSection(uiState.value, viewModel)
                SettingsSection.Notifications -> notificationsSection(uiState.value.prefs, viewModel)
                SettingsSection.Appearance -> appearanceSection(uiState.value, viewModel)
                // Stickers and Audio share one screen, so opening either one shows both groups in
                // this order.
                SettingsSection.Stickers, SettingsSection.Audio -> {
                    stickersSection(uiState.value, viewModel)
                    audioSection(uiState.value, viewModel)
                }
                SettingsSection.Language -> languageSection()
                SettingsSection.Privacy -> privacySection(uiState.value, viewModel)
                SettingsSection.Devices -> devicesSection(uiState.value, viewModel)
                SettingsSection.Performance -> performanceSection()
                SettingsSection.Data -> dataSection()
                SettingsSection.About -> {
                    // Unlike the dashboard banner, this row does not check hasUpdate, so About
                    // lists update status even when nothing new is available.
                    if (updater != null && update != null) item(key = "app-update") { AppUpdateRow(updater, update) }
                    aboutSection()
                }
            }
            // The notice is added after the section's own rows, so it sits at the end of the list
            // and only for sections in accountPreferencesSections.
            if (uiState.value.offline && current in accountPreferencesSections) {
                item(key = "settings-offline") { OfflineSettingsBanner() }
            }
        }
    }
}
