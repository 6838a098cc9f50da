/*
 * Entry point of the settings screen. It collects the view model's UI state and the optional
 * updater's state, and keeps the open section, search text and dashboard scroll position above an
 * AnimatedContent, with the root tab bar drawn over the bottom edge. The content slides horizontally whenever the open section changes. Each page
 * tells the view model whether a section is active, and an open section can be swiped back to the
 * dashboard.
 */
package ru.welvetec.android.ui.settings

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.hilt.navigation.compose.hiltViewModel
import ru.welvetec.android.LocalDevicePerformance
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.SwipeToBack
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.LocalAppUpdater
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * WelveTec settings hub: the section dashboard or the active section. [bar] is the root tab bar;
 * [onOpenNotes] opens the notes, which the settings search also finds.
 */
@Composable
fun SettingsScreen(
    bar: @Composable () -> Unit,
    onOpenNotes: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
    updater: AppUpdater? = LocalAppUpdater.current,
    performanceAvailable: Boolean = LocalDevicePerformance.current != null,
) {
    val uiState = viewModel.observe().collectAsState()
    val focus = LocalFocusManager.current
    // The open section is saved through SettingsSectionSaver, so it survives recreation, while the
    // query below uses plain remember and resets to empty.
    val sectionState = rememberSaveable(stateSaver = SettingsSectionSaver) { mutableStateOf<SettingsSection?>(null) }
    val spacing = WelveTecThemeTokens.spacing
    val canvas = WelveTecThemeTokens.colors.background
    // Without an updater this stays null, and both update banners in the body are skipped.
    val update = updater?.state?.collectAsState()?.value
    val query = remember { mutableStateOf("") }
    // Created outside AnimatedContent so the dashboard keeps its scroll position when a section is
    // opened and closed again.
    val dashboardList = rememberLazyListState()
    // A save result or a rejected wallpaper photo is shown once, then cleared.
    val context = LocalContext.current
    val message = uiState.value.message
    LaunchedEffect(message) {
        val text = when (message) {
            null -> return@LaunchedEffect
            "saved" -> R.string.settings_saved
            "wallpaper_format" -> R.string.appearance_photo_format
            "wallpaper_size" -> R.string.appearance_photo_size
            else -> R.string.settings_save_failed
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        viewModel.clearMessage()
    }

    Box(Modifier.fillMaxSize()) {
        AnimatedContent(
            targetState = sectionState.value,
            transitionSpec = { slideInTransition(horizontal = true) },
            label = "settings",
        ) { current ->
            LaunchedEffect(current) {
                // Runs each time a page settles on a new target, so the view model always sees whether
                // a section is currently open.
                viewModel.setActive(current != null)
                // Stickers data is reloaded on every entry into that section, not once per screen.
                if (current == SettingsSection.Stickers) viewModel.refreshStickers()
            }
            val page: @Composable () -> Unit = {
                SettingsPage(
                    current = current,
                    query = query,
                    sectionState = sectionState,
                    spacing = spacing,
                    performanceAvailable = performanceAvailable,
                    dashboardList = dashboardList,
                    canvas = canvas,
                    updater = updater,
                    update = update,
                    uiState = uiState,
                    focus = focus,
                    viewModel = viewModel,
                    onOpenNotes = onOpenNotes,
                )
            }
            // Only an open section can be swiped back to the dashboard.
            if (current == null) {
                page()
            } else {
                // Setting the section to null animates back to the dashboard, the same path the
                // header's back control uses.
                SwipeToBack({ sectionState.value = null }) { page() }
            }
        }
        // The tab bar floats over the list, which leaves tabBarSpace free at its end.
        Box(Modifier.align(Alignment.BottomCenter)) { bar() }
    }
}
