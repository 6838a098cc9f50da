package ru.welvetec.android.ui.settings

import java.util.concurrent.CancellationException
import ru.welvetec.core.network.api.RevokeDeviceRequest

/**
 * Revokes another device of this account and drops it from the device list;
 * the device this client is signed in with is never revoked.
 */
internal suspend fun SettingsViewModel.revokeDevice(deviceId: String) {
    // This is checked against the live token, so the own device is refused even if the list lacks
    // its current flag.
    if (deviceId == accessTokenDeviceId(tokens.current()?.accessToken)) return
    if (local.value.devices.none { it.id == deviceId && !it.current }) return

    val result = runCatching { authApi.revokeDevice(RevokeDeviceRequest(deviceId = deviceId)) }
    val error = result.exceptionOrNull()
    // Rethrown so that runCatching does not turn cancellation into a failure message.
    if (error is CancellationException) throw error
    if (result.isFailure) {
        if (isCurrent()) {
            local.value = local.value.copy(message = "failed")
        }
        return
    }
    if (isCurrent()) {
        val latest = local.value
        local.value = latest.copy(devices = latest.devices.filterNot { device -> device.id == deviceId })
    }
}
