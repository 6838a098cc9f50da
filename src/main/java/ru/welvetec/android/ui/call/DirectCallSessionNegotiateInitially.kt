/*
 * Waits 1.5 seconds, then runs offer negotiation through launchRtc for this operation.
 */
package ru.welvetec.android.ui.call

import kotlinx.coroutines.delay

internal suspend fun DirectCallSession.negotiateInitially(operation: Long) {
    delay(1500)
    launchRtc(operation) { negotiateOffer(operation) }
}
