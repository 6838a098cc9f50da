// The test-side stand-in of the app's server: chats/* (ChatsApi: chats, members, roles,
// notification and archive flags, voice channels) and invites/* (InvitesApi and MiscApi).
package ru.welvetec.stub

import java.time.Instant
import java.time.format.DateTimeParseException

internal fun Router.chatRoutes(s: StubServer) {
    fun channelsChanged(chat: Chat) = s.emit(chat.members.keys, "channels:update", obj("chatId" to chat.id))
    fun removeMember(chat: Chat, userId: String) {
        chat.members.remove(userId)
        if (chat.channels.any { it.participants.remove(userId) }) channelsChanged(chat)
        if (chat.members.isEmpty()) s.chats.remove(chat.id)
        else if (chat.members.values.none { it.role == "owner" }) {
            // The oldest admin, else the oldest member, takes over the group.
            (chat.members.values.firstOrNull { it.role == "admin" } ?: chat.members.values.first()).role = "owner"
        }
    }

    get("chats/saved") { c -> s.chatJson(s.savedChat(c.me), c.me) }
    get("chats") { c ->
        s.chats.values.filter { c.me.id in it.members }.sortedByDescending { it.lastActivity(c.me.id) }.map { s.chatJson(it, c.me) }
    }
    post("chats") { c ->
        val memberIds = c.strings("memberIds")
        val isGroup = c.bool("isGroup") ?: false
        if (isGroup) {
            Reply(201, s.chatJson(s.newGroup(c.me, c.optStr("name"), memberIds, c.optStr("type"), c.optStr("description")), c.me))
        } else {
            val others = memberIds.distinct().filter { it != c.me.id }
            if (others.size > 1) fail(400, "В личном чате один собеседник")
            val other = others.firstOrNull()?.let(s::user) ?: c.me
            val existed = s.chats.size
            val chat = s.directChat(c.me, other)
            Reply(if (s.chats.size > existed) 201 else 200, s.chatJson(chat, c.me))
        }
    }
    get("chats/{id}") { c -> s.chatJson(s.chatOf(c.me, c.param("id")), c.me) }
    patch("chats/{id}") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        s.requireManager(chat, c.me)
        c.optStr("name")?.trim()?.let { if (it.length !in 1..64) fail(400, "Название группы: от 1 до 64 символов"); chat.name = it }
        c.optStr("description")?.let { chat.description = it.trim().ifEmpty { null } }
        c.optStr("avatarUrl")?.let { chat.avatarUrl = it.ifEmpty { null } }
        s.chatJson(chat, c.me)
    }
    delete("chats/{id}") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        if (chat.isGroup && chat.members[c.me.id]?.role != "owner") fail(403, "Удалить группу может только владелец")
        s.chats.remove(chat.id)
        chat.messages.forEach { s.messages.remove(it.id) }
        s.invites.values.removeIf { it.chatId == chat.id }
        obj("ok" to true)
    }
    post("chats/{id}/leave") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        if (!chat.isGroup) fail(400, "Из личного чата нельзя выйти — его можно удалить")
        removeMember(chat, c.me.id)
        obj("ok" to true)
    }
    get("chats/{id}/members") { c ->
        s.chatOf(c.me, c.param("id")).members.values.mapNotNull { m ->
            s.accounts[m.userId]?.let { s.userJson(it, c.me) + ("role" to m.role) }
        }
    }
    post("chats/{id}/members") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        s.requireManager(chat, c.me)
        val user = s.user(c.str("userId"))
        if (user.id in chat.members) return@post obj("ok" to true, "already" to true)
        if (c.me.id in user.blocked) fail(403, "Пользователь ограничил добавление")
        chat.members[user.id] = Member(user.id, "member", s.now())
        obj("ok" to true)
    }
    delete("chats/{id}/members/{userId}") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        val target = chat.members[c.param("userId")] ?: fail(404, "Пользователь не в чате")
        if (target.userId != c.me.id) {
            s.requireManager(chat, c.me)
            if (target.role == "owner" || (target.role == "admin" && chat.members[c.me.id]?.role != "owner")) fail(403, "Недостаточно прав")
        } else if (!chat.isGroup) fail(400, "Это не группа")
        removeMember(chat, target.userId)
        obj("ok" to true)
    }
    patch("chats/{id}/members/{userId}") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        if (!chat.isGroup) fail(400, "Это не группа")
        if (chat.members[c.me.id]?.role != "owner") fail(403, "Роли назначает владелец")
        val target = chat.members[c.param("userId")] ?: fail(404, "Пользователь не в чате")
        when (val role = c.str("role")) {
            "admin", "member" -> if (target.userId == c.me.id) fail(400, "Сначала передайте владение") else target.role = role
            "owner" -> { chat.members.getValue(c.me.id).role = "admin"; target.role = "owner" }
            else -> fail(400, "Роль: owner, admin или member")
        }
        s.rolesChanged(chat)
        obj("ok" to true)
    }
    patch("chats/{id}/notifications") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        val member = chat.members.getValue(c.me.id)
        c.bool("muted")?.let { member.muted = it }
        c.bool("mentionsOnly")?.let { member.mentionsOnly = it }
        c.bool("showPreview")?.let { member.showPreview = it }
        if (c.has("muteUntil")) member.muteUntil = c.optStr("muteUntil")?.let {
            try { Instant.parse(it) } catch (_: DateTimeParseException) { fail(400, "muteUntil: ISO-8601") }
        }
        val until = member.muteUntil?.takeIf { it.isAfter(s.now()) }
        obj("chatId" to chat.id, "muted" to member.muted, "muteUntil" to until?.let(::iso),
            "mentionsOnly" to member.mentionsOnly, "showPreview" to member.showPreview)
    }
    patch("chats/{id}/archive") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        val archived = c.bool("archived") ?: fail(400, "Поле archived обязательно")
        chat.members.getValue(c.me.id).archived = archived
        obj("ok" to true, "chatId" to chat.id, "archived" to archived)
    }
    get("chats/{id}/channels") { c -> s.chatOf(c.me, c.param("id")).channels.map { s.channelJson(it) } }
    post("chats/{id}/channels") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        if (chat.type != "channels") fail(400, "Каналы есть только в группах с каналами")
        s.requireManager(chat, c.me)
        val name = c.str("name").trim()
        if (name.length > 64) fail(400, "Название канала: до 64 символов")
        val channel = VoiceChannel(newId(s.now()), name, (chat.channels.maxOfOrNull { it.position } ?: -1) + 1)
        chat.channels += channel
        channelsChanged(chat)
        Reply(201, s.channelJson(channel))
    }
    delete("chats/{id}/channels/{channelId}") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        s.requireManager(chat, c.me)
        if (!chat.channels.removeIf { it.id == c.param("channelId") }) fail(404, "Канал не найден")
        channelsChanged(chat)
        obj("ok" to true)
    }
    post("chats/{id}/channels/{channelId}/voice/join") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        val channel = chat.channels.firstOrNull { it.id == c.param("channelId") } ?: fail(404, "Канал не найден")
        // One voice channel at a time.
        s.chats.values.filter { ch -> ch.channels.any { it !== channel && it.participants.remove(c.me.id) } }.forEach(::channelsChanged)
        val added = channel.participants.add(c.me.id)
        if (added) channelsChanged(chat)
        obj("ok" to true, "already" to !added)
    }
    post("chats/{id}/channels/{channelId}/voice/leave") { c ->
        val chat = s.chatOf(c.me, c.param("id"))
        val channel = chat.channels.firstOrNull { it.id == c.param("channelId") } ?: fail(404, "Канал не найден")
        val removed = channel.participants.remove(c.me.id)
        if (removed) channelsChanged(chat)
        obj("ok" to true, "already" to !removed)
    }

    // Invites. Each answer carries the fields of both InvitesApi's and MiscApi's reply types.
    post("invites/create/{chatId}") { c ->
        val chat = s.chatOf(c.me, c.param("chatId"))
        s.requireManager(chat, c.me)
        val invite = Invite(randomToken(16), chat.id, c.me.id, s.now().plusSeconds(30 * 24 * 3600))
        s.invites[invite.token] = invite
        obj("token" to invite.token, "chatId" to chat.id, "expiresAt" to iso(invite.expiresAt))
    }
    fun invite(token: String): Pair<Invite, Chat> {
        val invite = s.invites[token]?.takeIf { it.expiresAt.isAfter(s.now()) } ?: fail(404, "Приглашение не найдено или истекло")
        return invite to (s.chats[invite.chatId] ?: fail(404, "Группа удалена"))
    }
    get("invites/resolve/{token}") { c ->
        val (invite, chat) = invite(c.param("token"))
        val owner = chat.members.values.firstOrNull { it.role == "owner" }?.let { s.accounts[it.userId] }
        obj("chatId" to chat.id, "name" to chat.name.orEmpty(), "description" to chat.description, "avatarUrl" to chat.avatarUrl,
            "isGroup" to chat.isGroup, "type" to chat.type, "memberCount" to chat.members.size,
            "ownerName" to (owner?.displayName ?: owner?.username).orEmpty(), "ownerAvatar" to owner?.avatarUrl,
            "token" to invite.token, "expiresAt" to iso(invite.expiresAt))
    }
    post("invites/join/{token}") { c ->
        val (_, chat) = invite(c.param("token"))
        val already = c.me.id in chat.members
        if (!already) chat.members[c.me.id] = Member(c.me.id, "member", s.now())
        s.chatJson(chat, c.me) + obj("chatId" to chat.id, "alreadyMember" to already)
    }
}
