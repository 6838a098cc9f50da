/*
 * Unblocks a user through withAccount for the given owner and epoch, returning unblockUser's
 * OkResponse.
 */
package ru.welvetec.core.data

import ru.welvetec.core.network.api.OkResponse
import ru.welvetec.core.network.auth.withAccount

internal suspend fun SettingsRepository.unblockResult(
    owner: String,
    epoch: Long,
    userId: String,
): OkResponse = withAccount(owner, epoch) { unblockUser(userId) }
