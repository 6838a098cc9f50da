/*
 * Pairs a revision counter with the current screen source, which may be null.
 */
package ru.welvetec.android.ui.call

data class CallScreenSnapshot(
    val revision: Long,
    val source: CallScreenSource?,
)
