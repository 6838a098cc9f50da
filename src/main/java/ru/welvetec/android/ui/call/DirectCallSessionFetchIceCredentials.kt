/*
 * Fetches TURN credentials inside withAccount, scoped to the given account and epoch.
 */
package ru.welvetec.android.ui.call

import ru.welvetec.android.ui.voice.TurnCredentials
import ru.welvetec.core.network.auth.withAccount

internal suspend fun DirectCallSession.fetchIceCredentials(
    account: String,
    epoch: Long,
): TurnCredentials = withAccount(account, epoch) { fetchTurnCredentials() }
