// The test-side stand-in of the app's server: what groups add to the chats of Routes/Realtime —
// the viewer's capability flags in a group's view (`myPerms`, from the member's role), the
// `user-roles-changed` event after a role change, voice moderation over Socket.IO
// (`voice:moderate` mute/unmute/kick and `voice:move`, acked, for owners and admins, with the
// roster flags `forceMuted` and `canBeMoved`), and test-side helpers that act as another account.
package ru.welvetec.stub

import com.corundumstudio.socketio.SocketIONamespace
import java.util.WeakHashMap

/** The viewer's flags in a group: owners and admins invite members and moderate voice. */
internal fun groupPerms(chat: Chat, viewer: Account): Map<String, Boolean>? {
    if (!chat.isGroup) return null
    val role = chat.members[viewer.id]?.role ?: return null
    val manager = role == "owner" || role == "admin"
    return linkedMapOf("inviteMembers" to manager, "moderateVoice" to manager)
}

/** Tells every member that roles changed; their clients reload the group (and their rights). */
internal fun StubServer.rolesChanged(chat: Chat) = emit(chat.members.keys, "user-roles-changed", obj("chatId" to chat.id))

/** Per voice channel: who is force-muted and who accepts being moved (joined with acceptsMove). */
private class VoiceFlags {
    val forceMuted = HashSet<String>()
    val movable = HashSet<String>()
}

private val voiceFlags = WeakHashMap<VoiceChannel, VoiceFlags>()

private fun flags(channel: VoiceChannel) = voiceFlags.getOrPut(channel) { VoiceFlags() }

internal fun isForceMuted(channel: VoiceChannel, userId: String) = voiceFlags[channel]?.forceMuted?.contains(userId) == true

internal fun canBeMoved(channel: VoiceChannel, userId: String) = voiceFlags[channel]?.movable?.contains(userId) == true

/** `voice:moderate {channelId, userId, action}` and `voice:move {userId, fromChannelId, toChannelId}`. */
internal fun voiceModeration(s: StubServer, ns: SocketIONamespace) {
    fun on(event: String, handler: (Account, Map<String, Any?>) -> Any?) {
        ns.addEventListener(event, Any::class.java) { client, data, ack ->
            s.log("socket event $event")
            val reply: Any = try {
                synchronized(s.lock) {
                    val me = client.get<String>("userId")?.let { s.accounts[it] } ?: fail(401, "Сокет не авторизован")
                    @Suppress("UNCHECKED_CAST")
                    handler(me, data as? Map<String, Any?> ?: emptyMap()) ?: obj("ok" to true)
                }
            } catch (e: ApiError) {
                obj("error" to e.message, "status" to e.status)
            }
            if (ack.isAckRequested) ack.sendAckData(reply)
        }
    }
    fun Map<String, Any?>.str(key: String): String = (this[key] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, "Поле $key обязательно")

    /** The group and channel [channelId], checked: [me] manages it and [userId] is another participant it may moderate. */
    fun target(me: Account, channelId: String, userId: String): Pair<Chat, VoiceChannel> {
        val chat = s.chats.values.firstOrNull { c -> c.channels.any { it.id == channelId } } ?: fail(404, "Канал не найден")
        s.chatOf(me, chat.id)
        s.requireManager(chat, me)
        if (userId == me.id) fail(400, "Нельзя модерировать себя")
        val channel = chat.channels.first { it.id == channelId }
        if (userId !in channel.participants) fail(404, "Участник не в канале")
        if (chat.members[userId]?.role == "owner") fail(403, "Владельца модерировать нельзя")
        return chat to channel
    }

    on("voice:moderate") { me, d ->
        val userId = d.str("userId")
        val (chat, channel) = target(me, d.str("channelId"), userId)
        when (d.str("action")) {
            "mute", "unmute" -> {
                val muted = d["action"] == "mute"
                if (muted) flags(channel).forceMuted += userId else flags(channel).forceMuted -= userId
                s.emit(listOf(userId), "voice:forceMute", obj("chatId" to chat.id, "channelId" to channel.id, "userId" to userId, "forceMuted" to muted))
            }
            "kick" -> {
                channel.participants.remove(userId)
                voiceFlags[channel]?.let { it.forceMuted -= userId; it.movable -= userId }
                s.emit(listOf(userId), "voice:kicked", obj("chatId" to chat.id, "channelId" to channel.id))
            }
            else -> fail(400, "Действие: mute, unmute или kick")
        }
        s.emit(chat.members.keys, "channels:update", obj("chatId" to chat.id))
        obj("ok" to true)
    }
    on("voice:move") { me, d ->
        val userId = d.str("userId")
        val (chat, from) = target(me, d.str("fromChannelId"), userId)
        val to = chat.channels.firstOrNull { it.id == d.str("toChannelId") } ?: fail(404, "Канал не найден")
        if (to === from) fail(400, "Участник уже в этом канале")
        if (!canBeMoved(from, userId)) fail(409, "Участника нельзя переместить")
        from.participants.remove(userId)
        val muted = voiceFlags[from]?.forceMuted?.remove(userId) == true
        voiceFlags[from]?.movable?.remove(userId)
        to.participants.add(userId)
        flags(to).movable += userId
        if (muted) flags(to).forceMuted += userId
        s.emit(chat.members.keys, "channels:update", obj("chatId" to chat.id))
        obj("ok" to true)
    }
}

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
fun StubServer.joinVoice(user: Account, chatId: String, channelId: String, acceptsMove: Boolean = true) = synchronized(lock) {
    val chat = chatOf(user, chatId)
    val channel = chat.channels.first { it.id == channelId }
    chats.values.filter { c -> c.channels.any { it !== channel && it.participants.remove(user.id) } }
        .forEach { emit(it.members.keys, "channels:update", obj("chatId" to it.id)) }
    channel.participants += user.id
    if (acceptsMove) flags(channel).movable += user.id
    emit(chat.members.keys, "channels:update", obj("chatId" to chat.id))
}

/** Who is in each voice channel of the group (channel name to usernames), and who of them is force-muted. */
fun StubServer.voiceRoster(chatId: String): Map<String, List<String>> = synchronized(lock) {
    chats.getValue(chatId).channels.associate { ch ->
        ch.name to ch.participants.map { id -> accounts.getValue(id).username + if (isForceMuted(ch, id)) " (muted)" else "" }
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
