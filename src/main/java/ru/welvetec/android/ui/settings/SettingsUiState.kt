/*
 * Holds the settings screen state: the user, preferences, device and blocked lists with their own
 * load statuses, and busy and offline flags.
 */
package ru.welvetec.android.ui.settings

import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.DeviceResponse

/**
 * With the defaults, both lists start as Loading and loading starts as true. User and message stay
 * null until they are set.
 */
data class SettingsUiState(
    val user: User? = null,
    val prefs: UserPrefs = UserPrefs(),
    val devices: List<DeviceResponse> = emptyList(),
    val blocked: List<User> = emptyList(),
    val devicesStatus: SettingsListStatus = SettingsListStatus.Loading,
    val blockedStatus: SettingsListStatus = SettingsListStatus.Loading,
    val search: String = "",
    val loading: Boolean = true,
    val offline: Boolean = false,
    val busy: Boolean = false,
    val wallpaperBusy: Boolean = false,
    val message: String? = null,
)
