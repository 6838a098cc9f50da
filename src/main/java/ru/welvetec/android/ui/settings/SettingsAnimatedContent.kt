/*
 * Renders one settings section inside an AnimatedContent transition. For the section being shown,
 * it launches a SettingsSectionEffect keyed on that section and builds a SettingsPageLambda that
 * holds every dependency the page needs. The top-level page, where the section is null, is drawn
 * directly. Any other section is wrapped in SwipeToBack, and its back gesture clears
 * sectionDelegate.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import ru.welvetec.android.ui.component.SwipeToBack
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecSpacing

internal class SettingsAnimatedContent(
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
    operator fun AnimatedContentScope.invoke(current: SettingsSection?) {
        // The effect block is rebuilt only when the shown section or the view model changed.
        val effect = remember(current, viewModel) { SettingsSectionEffect(current, viewModel) }
        LaunchedEffect(current, effect, block = effect)
        // The page is rebuilt only when the section, the update state or performanceAvailable
        // changes. Every other captured value is kept from the first build for that key.
        val page = remember(current, update, performanceAvailable) {
            SettingsPageLambda(current, viewModel, sectionDelegate, stateDelegate, spacing, performanceAvailable, dashboardList, updater, update, focus, onOpenNotes)
        }
        if (current == null) {
            page()
        } else {
            // Clearing the section state is the back action for every non-null section.
            val onBack = remember(sectionDelegate) { { sectionDelegate.value = null } }
            SwipeToBack(onBack, content = { page() })
        }
    }
}
