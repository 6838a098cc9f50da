/*
 * Renders in-app update UI from an AppUpdater state flow supplied through LocalAppUpdater.
 * updateAvailable and AuthUpdateLink read that flow, and the link opens a dialog that hosts
 * AppUpdateCard. AppUpdateCard wires the updater's check, download and install actions into
 * UpdateCardContent. Before installing, it checks whether the app may request package installs. If
 * it may not, it opens the unknown-sources settings screen and retries when that screen returns.
 * Install launch failures set an installError flag, which the Ready branch displays.
 */
package ru.welvetec.android.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.component.GlassCard
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/** AppUpdater для экранов; при null UI обновлений не показывается. */
val LocalAppUpdater = staticCompositionLocalOf<AppUpdater?> { null }

/** True, если AppUpdater доступен и его состояние сообщает о новом релизе. */
@Composable
fun updateAvailable(): Boolean {
    val updater = LocalAppUpdater.current ?: return false
    // Mapping to hasUpdate and applying distinctUntilChanged means callers recompose only when
    // that flag flips, not on every state change such as download progress. Keying remember on the
    // updater keeps the derived flow from being rebuilt, and collection from restarting, on each
    // recomposition.
    val hasUpdate = remember(updater) {
        updater.state.map { it.hasUpdate }.distinctUntilChanged()
    }
    // The initial value is read from the current state, so the first frame already reflects
    // whether an update exists instead of briefly showing false.
    return hasUpdate.collectAsStateWithLifecycle(initialValue = updater.state.value.hasUpdate).value
}

/** Ссылка об обновлении; по нажатию открывает диалог с AppUpdateCard. */
@Composable
fun AuthUpdateLink(modifier: Modifier = Modifier) {
    val updater = LocalAppUpdater.current ?: return
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by updater.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the dialog open across configuration changes.
    val open = rememberSaveable { mutableStateOf(false) }
    if (state.hasUpdate) {
        TextButton(onClick = { open.value = true }, modifier = modifier) { Text(stringResource(R.string.app_update_available)) }
    }
    // The dialog depends only on the open flag, so it stays visible, and keeps showing the card,
    // even if hasUpdate later turns false.
    if (open.value) {
        Dialog(onDismissRequest = { open.value = false }) { AppUpdateCard(updater, state) }
    }
}

/** Карточка обновлений; перед установкой запрашивает разрешение на установку пакетов. */
@Composable
fun AppUpdateCard(updater: AppUpdater, state: UpdateState) {
    val context = LocalContext.current
    // Keyed on state, so the error flag is reset to false whenever a different state object
    // arrives, for example a new Ready after re-downloading.
    val installError = remember(state) { mutableStateOf(false) }
    // The result code is ignored. The settings screen returns whether or not the user allowed
    // installs, so the permission is rechecked before the installer is opened.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { if (context.packageManager.canRequestPackageInstalls()) openInstaller(updater, context, installError) }
    UpdateCardContent(
        state = state,
        onCheck = { updater.check() },
        onDownload = updater::download,
        onInstall = {
            installError.value = false
            try {
                // The catch covers the case where the settings screen itself cannot be started;
                // the failure is then reported through the same installError flag.
                if (context.packageManager.canRequestPackageInstalls()) openInstaller(updater, context, installError)
                else permission.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.packageName),
                    ),
                )
            } catch (e: Exception) {
                installError.value = true
            }
        },
        installError = installError.value,
    )
}

/** Запускает системный установщик; ошибка запуска отмечается в installError. */
private fun openInstaller(
    updater: AppUpdater,
    context: Context,
    installError: MutableState<Boolean>,
) {
    try {
        // If installerIntent returns null, nothing is started and no error is shown.
        updater.installerIntent()?.let(context::startActivity)
    } catch (e: Exception) {
        installError.value = true
    }
}

/**
 * Holds no state of its own: the caller owns installError and every action, so this function only
 * maps the given state to text, progress bars and buttons.
 */
@Composable
fun UpdateCardContent(
    state: UpdateState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    installError: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    GlassCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.app_update_title),
                color = colors.foreground,
                style = MaterialTheme.typography.titleMedium,
            )
            when (state) {
                // Idle renders only the title, plus the check button added after the when block.
                UpdateState.Idle -> Unit
                UpdateState.Checking -> {
                    Text(stringResource(R.string.app_update_checking), color = colors.mutedForeground)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                UpdateState.UpToDate -> Text(
                    stringResource(R.string.app_update_current),
                    color = colors.mutedForeground,
                )
                UpdateState.OtherChannel -> Text(
                    stringResource(R.string.app_update_other_channel),
                    color = colors.mutedForeground,
                )
                UpdateState.CheckFailed -> Text(
                    stringResource(R.string.app_update_check_error),
                    color = colors.danger,
                )
                is UpdateState.Available -> {
                    Text(
                        stringResource(R.string.app_update_version, state.release.version.name),
                        color = colors.foreground,
                    )
                    // A download problem is shown only while the release is still Available.
                    // InvalidPackage gets its own message; any other problem gets the generic
                    // download error.
                    state.problem?.let {
                        Text(
                            stringResource(
                                if (it == DownloadProblem.InvalidPackage) R.string.app_update_unverified
                                else R.string.app_update_download_error,
                            ),
                            color = colors.danger,
                        )
                    }
                    // For InvalidPackage the button starts a fresh check instead of downloading
                    // the same package again, while Connection or no problem downloads. The label
                    // below follows the same three cases.
                    FilledTonalButton(
                        onClick = {
                            if (state.problem == DownloadProblem.InvalidPackage) onCheck()
                            else onDownload()
                        },
                        shape = WelveTecShapes.surface,
                    ) {
                        Text(
                            stringResource(
                                when (state.problem) {
                                    null -> R.string.app_update_download
                                    DownloadProblem.Connection -> R.string.app_update_retry
                                    DownloadProblem.InvalidPackage -> R.string.app_update_check
                                },
                            ),
                        )
                    }
                }
                is UpdateState.Downloading -> {
                    // A null percent means the total is unknown, so an indeterminate bar is shown.
                    // Otherwise, for example, 42 gives progress 0.42 and the progress text built
                    // with 42.
                    val percent = state.percent
                    Text(
                        percent?.let { stringResource(R.string.app_update_progress, it) }
                            ?: stringResource(R.string.app_update_downloading),
                        color = colors.foreground,
                    )
                    if (percent == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is UpdateState.Ready -> {
                    Text(
                        stringResource(R.string.app_update_ready, state.release.version.name),
                        color = colors.foreground,
                    )
                    // The install error only appears in Ready, the one state that offers the
                    // install button.
                    if (installError) Text(
                        stringResource(R.string.app_update_install_error),
                        color = colors.danger,
                    )
                    FilledTonalButton(
                        onClick = onInstall,
                        shape = WelveTecShapes.surface,
                    ) { Text(stringResource(R.string.app_update_install)) }
                }
            }
            // The check button appears whenever hasUpdate is false and no check is running, so a
            // second check cannot be started while Checking is shown.
            if (!state.hasUpdate && state != UpdateState.Checking) {
                FilledTonalButton(
                    onClick = onCheck,
                    shape = WelveTecShapes.surface,
                ) { Text(stringResource(R.string.app_update_check)) }
            }
        }
    }
}
