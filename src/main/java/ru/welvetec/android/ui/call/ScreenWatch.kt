/*
 * Repeats watchScreen with true every ten seconds under one random view id until the coroutine is
 * cancelled; the finally block then sends false for that same id.
 */
package ru.welvetec.android.ui.call

import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun watchScreenWhileShared(
    call: DirectCallSession, operation: Long, source: CallScreenSource,
) {
    val view = UUID.randomUUID().toString()
    try {
        while (true) {
            call.watchScreen(operation, source, view, true)
            delay(10_000)
        }
    } finally {
        call.watchScreen(operation, source, view, false)
    }
}
