/*
 * Identifies a screen source by id and an optional stream id.
 */
package ru.welvetec.android.ui.call

data class CallScreenSource(
    val id: String,
    val streamId: String?,
)
