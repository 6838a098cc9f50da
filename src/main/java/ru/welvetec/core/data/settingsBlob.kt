/*
 * Fetches the settings map through withAccount for the given owner and epoch, delegating to
 * fetchSettings.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonElement
import ru.welvetec.core.network.auth.withAccount

internal suspend fun SettingsRepository.settingsBlob(owner: String, epoch: Long): Map<String, JsonElement> =
    withAccount(owner, epoch) { fetchSettings() }
