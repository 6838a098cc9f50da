/*
 * Holds a set of selected ids (duplicates collapse), a running flag and an optional result, all
 * defaulting to empty.
 */
package ru.welvetec.android.ui.chats

data class InboxSelection(
    val ids: Set<String> = emptySet(),
    val running: Boolean = false,
    val result: InboxResult? = null,
)
