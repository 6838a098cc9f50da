// The test-side stand-in of the app's server: read access to a chat's server-side state for tests
// (messages as the server holds them, read marks, drafts) and a block between two accounts.
package ru.welvetec.stub

import java.time.Instant

/** One message as the server holds it. */
data class StoredMessage(
    val id: String,
    val senderId: String,
    val content: String,
    val replyToId: String?,
    val isEdited: Boolean,
    val isPinned: Boolean,
    val deleted: Boolean,
    val hiddenFor: Set<String>,
    val reactions: List<Pair<String, String>>,
    val attachments: List<Map<String, Any?>>,
)

/** Every message of [chatId], oldest first, deleted ones included. */
fun StubServer.storedMessages(chatId: String): List<StoredMessage> = synchronized(lock) {
    chats.getValue(chatId).messages.map {
        StoredMessage(it.id, it.senderId, it.content, it.replyToId, it.isEdited, it.isPinned, it.deleted,
            it.hiddenFor.toSet(), it.reactions.toList(), it.attachments)
    }
}

/** When [user] last read [chatId] (null: never). */
fun StubServer.lastReadAt(chatId: String, user: Account): Instant? = synchronized(lock) {
    chats.getValue(chatId).members.getValue(user.id).lastReadAt
}

/** The draft [user] keeps on the server for [chatId]. */
fun StubServer.draftOf(chatId: String, user: Account): String = synchronized(lock) {
    chats.getValue(chatId).members.getValue(user.id).draft
}

/** Sets the draft [user] keeps on the server for [chatId], as another device of theirs would. */
fun StubServer.setDraft(chatId: String, user: Account, text: String) = synchronized(lock) {
    chats.getValue(chatId).members.getValue(user.id).draft = text
}

/** [blocker] blocks [blocked]: direct messages between them are refused (403). */
fun StubServer.block(blocker: Account, blocked: Account) = synchronized(lock) {
    blocker.blocked += blocked.id
}
