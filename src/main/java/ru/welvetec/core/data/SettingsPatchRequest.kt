/*
 * Sends a settings patch through the repository's users API and returns the server's resulting
 * map.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonElement

internal suspend fun SettingsRepository.patchSettingsRequest(
    patch: Map<String, JsonElement>
): Map<String, JsonElement> = usersApi.patchSettings(patch)
