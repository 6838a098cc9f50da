/*
 * Holds a search query's matching messages and the current one; index must fall within messageIds.
 */
package ru.welvetec.android.ui.chat

data class ChatSearchSelection(
    val query: String,
    val messageIds: List<String>,
    val index: Int
) {
    val messageId: String get() = messageIds[index]
}
