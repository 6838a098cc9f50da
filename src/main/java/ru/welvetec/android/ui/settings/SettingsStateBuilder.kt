package ru.welvetec.android.ui.settings

import ru.welvetec.core.data.SessionState
import ru.welvetec.core.data.UserPrefs

/**
 * Builds the render state from the session, the persisted preferences and the
 * transient view slice; a missing local profile falls back to the signed-in user.
 */
internal fun buildSettingsState(
    session: SessionState,
    prefs: UserPrefs,
    local: SettingsViewModel.Local,
) = SettingsUiState(
    user = local.profile ?: (session as? SessionState.SignedIn)?.user,
    prefs = prefs,
    devices = local.devices,
    blocked = local.blocked,
    devicesStatus = local.devicesStatus,
    blockedStatus = local.blockedStatus,
    search = local.query,
    loading = local.loading,
    offline = local.offline,
    busy = local.busy,
    wallpaperBusy = local.wallpaperBusy,
    message = local.message,
)
