package ru.welvetec.core.data

import java.util.concurrent.CancellationException

/**
 * Failures become Result, but cancellation is rethrown so it still propagates.
 */
private inline fun <T> groupResult(block: () -> T): Result<T> = runCatching(block).onFailure {
  if (it is CancellationException) throw it
}
