/*
 * Connection changes simply delegate to flushScreenChange for the given operation.
 */
package ru.welvetec.android.ui.call

internal suspend fun DirectCallSession.flushOnConnectionChange(operation: Long) {
    flushScreenChange(operation)
}
