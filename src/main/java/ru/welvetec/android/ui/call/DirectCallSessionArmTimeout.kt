/*
 * After the delay, ends a still-current call: incoming calls are finished, others hung up with the
 * reason.
 */
package ru.welvetec.android.ui.call

import kotlinx.coroutines.delay

internal suspend fun DirectCallSession.runTimeout(
    delayMillis: Long,
    operation: Long,
    reason: Int?,
) {
    delay(delayMillis)
    if (!current(operation)) return
    if (_state.value?.phase == CallPhase.Incoming) finish() else hangUp(reason)
}
