/*
 * Holds a call peer's id, display name and optional avatar string.
 */
package ru.welvetec.android.ui.call

data class CallPeer(
    val id: String,
    val name: String,
    val avatar: String?,
)
