/*
 * Tracks whether the draft is a new message, a reply, or an edit.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

sealed interface Composing {
    data object New : Composing
    data class Reply(val to: Message) : Composing
    data class Edit(val message: Message) : Composing
}
