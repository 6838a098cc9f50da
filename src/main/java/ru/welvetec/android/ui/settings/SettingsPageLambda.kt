package ru.welvetec.android.ui.settings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusManager
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

/**
 * Composable body for one settings page. It passes a content slot and a detail slot, both built
 * from the same captured state, to SettingsDestination.
 */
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C246@10872L300,254@11192L3346,245@10822L3716:SettingsScreen.kt#4pxvho")
        // Nothing changed since the last composition: let the composer skip this group
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace markers are written only while a trace is being recorded. Start and end stay
            // paired inside this branch, so a skipped group writes neither.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1216398752, changed, -1,
                    "ru.welvetec.android.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:245)"
                )
            }
            // Both slots are remembered lambdas, so recomposition reuses them instead of giving
            // SettingsDestination new instances on every pass.
            SettingsDestination(
                rememberComposableLambda(1047809312, true, SettingsDestinationContent(current, viewModel, sectionDelegate, stateDelegate), composer, 54),
                rememberComposableLambda(-1193435477, true, SettingsDestinationDetail(spacing, current, performanceAvailable, dashboardList, updater, update, stateDelegate, focus, onOpenNotes, sectionDelegate, viewModel), composer, 54),
                composer,
                54,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
