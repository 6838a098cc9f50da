/*
 * The frame of a settings page: a floating header (title, back control and, on the dashboard, the
 * search field) over a body that starts right below it. Also the page transition, the saver of the
 * open section and the per-section effect.
 */
package ru.welvetec.android.ui.settings

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.component.ListSearchField
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecSpacing
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Measures [header] first and hands its height to [body], which then fills the page under the
 * header; the header is drawn last, over the body's top fade.
 */
@Composable
internal fun SettingsDestination(
    header: @Composable () -> Unit,
    body: @Composable (Dp) -> Unit,
) {
    SubcomposeLayout(Modifier.fillMaxSize()) { constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val headerPlaceables = subcompose("header", header).map { it.measure(loose) }
        val headerHeight = headerPlaceables.maxOfOrNull { it.height } ?: 0
        val bodyPlaceables = subcompose("body") { body(headerHeight.toDp()) }.map { it.measure(constraints) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            bodyPlaceables.forEach { it.place(0, 0) }
            headerPlaceables.forEach { it.place(0, 0) }
        }
    }
}

/** Header bound to the screen's own query and section state. */
@Composable
internal fun SettingsPageHeader(
    current: SettingsSection?,
    query: MutableState<String>,
    sectionState: MutableState<SettingsSection?>,
) {
    SettingsHeader(
        current = current,
        query = query.value,
        onQuery = { query.value = it },
        onBack = { sectionState.value = null },
    )
}

/** The dashboard shows the title and the search field; a section shows a back control and its title. */
@Composable
private fun SettingsHeader(
    current: SettingsSection?,
    query: String,
    onQuery: (String) -> Unit,
    onBack: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = spacing.lg, vertical = spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (current != null) {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                    contentDescription = stringResource(R.string.settings_back),
                    onClick = onBack,
                )
                Spacer(Modifier.width(spacing.md))
            }
            Text(
                text = stringResource(current?.titleRes ?: R.string.settings_title),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                fontSize = if (current == null) 28.sp else 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (current == null) {
            ListSearchField(
                value = query,
                onValueChange = onQuery,
                placeholder = stringResource(R.string.settings_search),
                modifier = Modifier.fillMaxWidth(),
                showClearAction = true,
            )
        }
    }
}

/** Header of a page whose search text lives in the view model. */
internal class SettingsDestinationContent(
    private val current: SettingsSection?,
    private val viewModel: SettingsViewModel,
    private val sectionDelegate: MutableState<SettingsSection?>,
    private val stateDelegate: State<SettingsUiState>,
) {
    @Composable
    operator fun invoke() {
        SettingsHeader(
            current = current,
            query = stateDelegate.value.search,
            onQuery = viewModel::search,
            onBack = { sectionDelegate.value = null },
        )
    }
}

/** Body of a page whose search text lives in the view model; see [SettingsPageBody]. */
internal class SettingsDestinationDetail(
    private val spacing: WelveTecSpacing,
    private val current: SettingsSection?,
    private val performanceAvailable: Boolean,
    private val dashboardList: LazyListState,
    private val updater: AppUpdater,
    private val update: UpdateState,
    private val stateDelegate: State<SettingsUiState>,
    private val focus: FocusManager,
    private val onOpenNotes: () -> Unit,
    private val sectionDelegate: MutableState<SettingsSection?>,
    private val viewModel: SettingsViewModel,
) {
    @Composable
    operator fun invoke(headerHeight: Dp) {
        val query = remember(stateDelegate) { derivedStateOf { stateDelegate.value.search } }
        SettingsPageBody(
            spacing = spacing,
            current = current,
            performanceAvailable = performanceAvailable,
            dashboardList = dashboardList,
            canvas = WelveTecThemeTokens.colors.background,
            updater = updater,
            update = update,
            query = query,
            uiState = stateDelegate,
            focus = focus,
            sectionState = sectionDelegate,
            viewModel = viewModel,
            onOpenNotes = onOpenNotes,
        )(headerHeight)
    }
}

/** What a page does when it becomes the shown one: report whether a section is open. */
internal fun SettingsSectionEffect(
    current: SettingsSection?,
    viewModel: SettingsViewModel,
): suspend CoroutineScope.() -> Unit = {
    viewModel.setActive(current != null)
    // Stickers data is reloaded on every entry into that section.
    if (current == SettingsSection.Stickers) viewModel.refreshStickers()
}

/** Saves the open section by name; an empty name is the dashboard. */
internal val SettingsSectionSaver: Saver<SettingsSection?, String> = Saver(
    save = { it?.name.orEmpty() },
    restore = { name -> SettingsSection.entries.firstOrNull { it.name == name } },
)

/**
 * Opening a section moves forward: the new page comes in from the end while the old one drifts a
 * little to the start; going back to the dashboard runs the other way.
 */
internal fun AnimatedContentTransitionScope<SettingsSection?>.slideInTransition(horizontal: Boolean): ContentTransform {
    val sign = if (targetState != null) 1 else -1
    val enter = if (horizontal) {
        slideInHorizontally(WelveTecMotion.standardOffset()) { full -> sign * full }
    } else {
        slideInVertically(WelveTecMotion.standardOffset()) { full -> sign * full }
    }
    val exit = if (horizontal) {
        slideOutHorizontally(WelveTecMotion.standardOffset()) { full -> -sign * full / 6 }
    } else {
        slideOutVertically(WelveTecMotion.standardOffset()) { full -> -sign * full / 6 }
    }
    return (enter + fadeIn(WelveTecMotion.standardFade())) togetherWith (exit + fadeOut(WelveTecMotion.standardFade()))
}
