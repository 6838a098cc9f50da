// The test-side stand-in of the app's server: what groups add to the chats of Routes/Realtime —
// the viewer's capability flags in a group's view (`myPerms`, from the member's role), the
// `user-roles-changed` event after a role change, and test-side helpers that act as another
// account (voice moderation itself is VoiceRelay's).
package ru.welvetec.stub


/** The viewer's flags in a group: owners and admins invite members and moderate voice. */
internal fun groupPerms(chat: Chat, viewer: Account): Map<String, Boolean>? {
    if (!chat.isGroup) return null
    val role = chat.members[viewer.id]?.role ?: return null
    val manager = role == "owner" || role == "admin"
    return linkedMapOf("inviteMembers" to manager, "moderateVoice" to manager)
}

/** Tells every member that roles changed; their clients reload the group (and their rights). */
internal fun StubServer.rolesChanged(chat: Chat) = emit(chat.members.keys, "user-roles-changed", obj("chatId" to chat.id))

// ---- test-side helpers: another account acting as its client would -----------------------------

/** Adds a voice channel to a "channels" group, as its owner's POST chats/{id}/channels would; returns its id. */
fun StubServer.addVoiceChannel(chatId: String, name: String): String = synchronized(lock) {
    val chat = chats.getValue(chatId)
    require(chat.type == "channels") { "voice channels only in channels groups" }
    val channel = VoiceChannel(newId(now()), name, (chat.channels.maxOfOrNull { it.position } ?: -1) + 1)
    chat.channels += channel
    emit(chat.members.keys, "channels:update", obj("chatId" to chat.id))
    channel.id
}

/** [user] joins the voice channel (leaving any other), as its client would, accepting moves unless told otherwise. */
fun StubServer.joinVoice(user: Account, chatId: String, channelId: String, acceptsMove: Boolean = true): Unit = synchronized(lock) {
    chatOf(user, chatId)
    realtime!!.voice.placeWithoutSocket(user, channelId, acceptsMove)
    Unit
}

/** Who is in each voice channel of the group (channel name to usernames), and who of them is force-muted. */
fun StubServer.voiceRoster(chatId: String): Map<String, List<String>> = synchronized(lock) {
    chats.getValue(chatId).channels.associate { ch ->
        ch.name to ch.participants.map { id -> accounts.getValue(id).username + if (voiceFlags(ch.id, id)["forceMuted"] == true) " (muted)" else "" }
    }
}

/** Gives [user] the [role] in the group, as its owner's PATCH chats/{id}/members/{userId} would (event included). */
fun StubServer.setRole(chatId: String, user: Account, role: String) = synchronized(lock) {
    val chat = chats.getValue(chatId)
    chat.members.getValue(user.id).role = role
    rolesChanged(chat)
}

/** Members of the group with their roles (username to role); empty once the group is gone. */
fun StubServer.groupMembers(chatId: String): Map<String, String> = synchronized(lock) {
    chats[chatId]?.members?.values?.associate { accounts.getValue(it.userId).username to it.role }.orEmpty()
}

/** [by] creates an invite link to the group, as its client's POST invites/create/{chatId} would; returns the token. */
fun StubServer.createInvite(by: Account, chatId: String): String = synchronized(lock) {
    val chat = chatOf(by, chatId)
    requireManager(chat, by)
    Invite(randomToken(16), chat.id, by.id, now().plusSeconds(30 * 24 * 3600)).also { invites[it.token] = it }.token
}

/** [sender] uploads a file and posts it to the chat as an attachment, as its client would; returns the message id. */
fun StubServer.sendFile(sender: Account, chatId: String, name: String, mimeType: String, bytes: ByteArray): String = synchronized(lock) {
    val file = store(sender, Part("file", name, mimeType, bytes))
    val attachment = obj("fileUrl" to file.url, "fileType" to mimeType.substringBefore('/'), "fileName" to file.name,
        "mimeType" to file.mimeType, "fileSize" to file.bytes.size)
    postMessage(sender, chatId, "", null, null, listOf(attachment)).id
}
