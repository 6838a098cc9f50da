/*
 * Joins the settings header and body into one destination, passing the same section state and
 * query to both so that a change in one shows up in the other. The header handles the title,
 * search and leaving a section. The body is built as a lambda that the destination calls once the
 * header's height is known.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

/** Settings page — header plus either the section list or an active section. */
@Composable
internal fun SettingsPage(
    current: SettingsSection?,
    query: MutableState<String>,
    sectionState: MutableState<SettingsSection?>,
    spacing: WelveTecSpacing,
    performanceAvailable: Boolean,
    dashboardList: LazyListState,
    canvas: Color,
    updater: AppUpdater?,
    update: UpdateState?,
    uiState: State<SettingsUiState>,
    focus: FocusManager,
    viewModel: SettingsViewModel,
    onOpenNotes: () -> Unit,
) {
    // SettingsPageBody runs during this composition and returns the body lambda, which
    // SettingsDestination invokes later with the header height.
    SettingsDestination(
        header = {
            SettingsPageHeader(
                current = current,
                query = query,
                sectionState = sectionState,
            )
        },
        body = SettingsPageBody(
            spacing = spacing,
            current = current,
            performanceAvailable = performanceAvailable,
            dashboardList = dashboardList,
            canvas = canvas,
            updater = updater,
            update = update,
            query = query,
            uiState = uiState,
            focus = focus,
            sectionState = sectionState,
            viewModel = viewModel,
            onOpenNotes = onOpenNotes,
        ),
    )
}
