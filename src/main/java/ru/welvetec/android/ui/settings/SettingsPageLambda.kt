/*
 * Builds the two slots of SettingsDestination for one section: a content slot from
 * SettingsDestinationContent and a detail slot from SettingsDestinationDetail. Each slot is keyed
 * on exactly the values it captures, so a change to any one of those values yields a new instance.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

internal class SettingsPageLambda(
    private val current: SettingsSection?,
    private val viewModel: SettingsViewModel,
    private val sectionDelegate: MutableState<SettingsSection?>,
    private val stateDelegate: State<SettingsUiState>,
    private val spacing: WelveTecSpacing,
    private val performanceAvailable: Boolean,
    private val dashboardList: LazyListState,
    private val updater: AppUpdater,
    private val update: UpdateState,
    private val focus: FocusManager,
    private val onOpenNotes: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Both slots are remembered, so recomposition reuses them instead of giving
        // SettingsDestination new instances on every pass.
        val content = remember(current, viewModel, sectionDelegate, stateDelegate) {
            SettingsDestinationContent(current, viewModel, sectionDelegate, stateDelegate)
        }
        // The detail slot is keyed on all eleven constructor values, while the content slot above
        // uses only four of them.
        val detail = remember(spacing, current, performanceAvailable, dashboardList, updater, update, stateDelegate, focus, onOpenNotes, sectionDelegate, viewModel) {
            SettingsDestinationDetail(spacing, current, performanceAvailable, dashboardList, updater, update, stateDelegate, focus, onOpenNotes, sectionDelegate, viewModel)
        }
        // The detail lambda passes its single argument unchanged to the remembered detail
        // instance.
        SettingsDestination({ content() }, { detail(it) })
    }
}
