package ru.welvetec.android.ui.chat

import kotlinx.coroutines.delay

/**
 * Ten-step undo countdown: reports the remaining steps, waits one step each time, and
 * commits the deletion only once the countdown has run to the end.
 */
suspend fun deletionUndoWindow(
    onTick: (Int) -> Unit,
    onCommit: () -> Unit,
    awaitSecond: suspend () -> Unit = { delay(1000) },
) {
    for (remaining in 10 downTo 1) {
        onTick(remaining)
        // Commit runs only after the tenth wait; cancellation during any wait skips it.
        awaitSecond()
    }
    onCommit()
}
