/*
 * Sends a profile patch through the users API inside withAccount for the given owner and epoch,
 * and returns the updated user.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ProfilePatchRequest
import ru.welvetec.core.network.auth.withAccount

internal suspend fun SettingsRepository.updateProfileResult(
    owner: String,
    epoch: Long,
    patch: ProfilePatchRequest
): User = withAccount(owner, epoch) { usersApi.patchProfile(patch) }
