/*
 * Sends a settings patch via patchSettingsRequest inside withAccount for the given owner and
 * epoch, returning the server's map.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonElement
import ru.welvetec.core.network.auth.withAccount

internal suspend fun SettingsRepository.writeSaved(
    owner: String,
    epoch: Long,
    patch: Map<String, JsonElement>
): Map<String, JsonElement> = withAccount(owner, epoch) {
    patchSettingsRequest(patch)
}
