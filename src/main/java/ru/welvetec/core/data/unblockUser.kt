/*
 * Asks usersApi to unblock the given user id and returns its OkResponse.
 */
package ru.welvetec.core.data

import ru.welvetec.core.network.api.OkResponse

internal suspend fun SettingsRepository.unblockUser(userId: String): OkResponse = usersApi.unblock(userId)
