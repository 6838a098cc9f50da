/*
 * Returns the raw settings map from usersApi; settingsBlob runs this under withAccount.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonElement

internal suspend fun SettingsRepository.fetchSettings(): Map<String, JsonElement> = usersApi.settings()
