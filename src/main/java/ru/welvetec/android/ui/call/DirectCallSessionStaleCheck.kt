package ru.welvetec.android.ui.call

/**
 * Finishes the call when an owner is set but the session key is no longer the current operation.
 */
internal fun DirectCallSession.staleCheck() {
    // A session without an owner is left running even when stale.
    if (owner != null && !current(key)) finish()
}
