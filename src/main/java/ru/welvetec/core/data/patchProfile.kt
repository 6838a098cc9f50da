/*
 * Sends the profile patch request to usersApi and returns the User it responds with.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ProfilePatchRequest

internal suspend fun SettingsRepository.patchProfile(request: ProfilePatchRequest): User = usersApi.patchProfile(request)
