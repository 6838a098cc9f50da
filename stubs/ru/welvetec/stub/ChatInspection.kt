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

/** A member's notification settings for a chat, as the server holds them. */
data class StoredAlerts(val muted: Boolean, val muteUntil: Instant?, val mentionsOnly: Boolean, val showPreview: Boolean)

fun StubServer.alertsOf(chatId: String, user: Account): StoredAlerts = synchronized(lock) {
    chats.getValue(chatId).members.getValue(user.id).let { StoredAlerts(it.muted, it.muteUntil, it.mentionsOnly, it.showPreview) }
}

/** Adds a track to [owner]'s music library as music/tracks/upload would; returns its id. */
fun StubServer.addTrack(owner: Account, title: String, artist: String, bytes: ByteArray = ByteArray(2048) { (it % 251).toByte() }): String =
    synchronized(lock) {
        val file = store(owner, Part("file", "$title.mp3", "audio/mpeg", bytes))
        val id = newId(now())
        tracks[id] = Track(id, owner.id, obj(
            "id" to id, "title" to title, "artist" to artist, "album" to "", "fileUrl" to file.url, "fileName" to file.name,
            "fileSize" to bytes.size, "mimeType" to file.mimeType, "provider" to "welvetec", "createdAt" to iso(now()),
        ))
        id
    }

/** Stores a file for [owner] as media/upload would; returns its URL (/api/media/file/...). */
fun StubServer.uploadFile(owner: Account, name: String, mimeType: String, bytes: ByteArray): String =
    synchronized(lock) { store(owner, Part("file", name, mimeType, bytes)).url }

/** The sticker packs [user] installed. */
fun StubServer.installedPacks(user: Account): Set<String> = synchronized(lock) { user.installedPacks.toSet() }

/** The bytes of the stored file at [url] (/api/media/file/<owner>/<id>/<name>). */
fun StubServer.fileBytes(url: String): ByteArray = synchronized(lock) {
    media.getValue(url.substringBefore('?').split('/')[5]).bytes
}

/** Sets settings of [user] as PATCH users/me/settings would (another device of theirs). */
fun StubServer.setSettings(user: Account, vararg settings: Pair<String, Any?>) = synchronized(lock) {
    user.settings.putAll(settings)
}
