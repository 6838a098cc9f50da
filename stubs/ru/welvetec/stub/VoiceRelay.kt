// The test-side stand-in of the app's server: the voice channels of groups on the Socket.IO
// namespace /ws. `voice:join` puts the user's socket into a channel (one place per user; another
// socket's place is replaced with `voice:replaced`) and acknowledges {socketId, resumeKey, peers,
// participants}; the others get `voice:peer-joined`, the group `voice:roster` and `channels:update`.
// `voice:offer|answer|ice` go to `toSocketId` with `fromSocketId`/`fromUserId`; `voice:update`
// becomes `voice:state` for the group; `voice:moderate` (mute, unmute, kick) and `voice:move` are
// for owners and admins, with acks. A recoverable place survives a lost socket for the grace
// period and is taken back with its resumeKey. Watch-together (`watch:*`, GET watch/resolve) and
// the shared music of a channel (`voice-music:*`: track, queue, suggestions, listeners) are kept
// per channel and sent to its group.
package ru.welvetec.stub

import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import java.net.URI
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The user ids in voice channel [channelId], as its sockets joined it. */
fun StubServer.voiceMembers(channelId: String): List<String> = synchronized(lock) {
    realtime?.voice?.rooms?.get(channelId)?.members?.keys?.toList().orEmpty()
}

/** The voice state of [userId] in channel [channelId] for the JSON views (channelJson). */
internal fun StubServer.voiceFlags(channelId: String, userId: String): Map<String, Any?> =
    realtime?.voice?.rooms?.get(channelId)?.let { room -> room.members[userId]?.let { room.flags(it) } }.orEmpty()

internal class VoiceRelay(private val s: StubServer, private val ns: SocketIONamespace) {
    class Member(val userId: String, var socketId: String, val acceptsMove: Boolean, val recoverable: Boolean, val resumeKey: String) {
        var muted = false
        var deafened = false
        var videoOn = false
        var screenShare = false
        var forceMuted = false
        var watching = false
    }

    class Music(var hostId: String, var track: Map<String, Any?>, var since: Long) {
        var positionMs = 0L
        var paused = false
        var seq = 1L
        val listeners = LinkedHashSet<String>()
        val queue = ArrayList<Map<String, Any?>>()
        val suggestions = ArrayList<Map<String, Any?>>()
        fun position(now: Long) = if (paused) positionMs else positionMs + (now - since)
    }

    inner class Room(val chat: Chat, val channel: VoiceChannel) {
        val members = LinkedHashMap<String, Member>()
        var watch: MutableMap<String, Any?>? = null
        var watchAt = 0L
        var music: Music? = null

        fun flags(m: Member) = obj(
            "muted" to (m.muted || m.forceMuted), "deafened" to m.deafened, "videoOn" to m.videoOn, "screenShare" to m.screenShare,
            "forceMuted" to m.forceMuted, "canBeMoved" to m.acceptsMove, "watching" to m.watching,
            "listeningMusic" to (music?.listeners?.contains(m.userId) == true),
        )

        fun roster() = members.values.mapNotNull { m ->
            s.accounts[m.userId]?.let { u ->
                obj("userId" to u.id, "username" to u.username, "displayName" to u.displayName, "avatarUrl" to u.avatarUrl) + flags(m)
            }
        }

        fun ids(extra: Map<String, Any?> = emptyMap()) = obj("chatId" to chat.id, "channelId" to channel.id) + extra
        fun toGroup(event: String, payload: Map<String, Any?>) = s.emit(chat.members.keys, event, ids(payload))
        fun toSockets(event: String, payload: Map<String, Any?>, except: String? = null) =
            members.values.filter { it.socketId != except }.forEach { socket(it.socketId)?.sendEvent(event, ids(payload)) }
    }

    val rooms = HashMap<String, Room>()
    var grace: Duration = Duration.ofSeconds(20)
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-voice-timers").apply { isDaemon = true } }

    init {
        ns.on(s, "voice:join") { me, d, client -> join(me, d, client) }
        ns.on(s, "voice:leave") { me, d, client ->
            val room = roomOf(me, d.str("channelId"))
            room.members[me.id]?.takeIf { it.socketId == id(client) }?.let { remove(room, it) }
            obj("ok" to true)
        }
        for (event in listOf("voice:offer", "voice:answer", "voice:ice")) {
            ns.on(s, event) { me, d, client ->
                val room = roomOf(me, d.str("channelId"))
                if (room.members[me.id]?.socketId != id(client)) fail(403, "Вы не в этом канале")
                val to = d.str("toSocketId")
                if (room.members.values.none { it.socketId == to }) fail(404, "Участник не в канале")
                socket(to)?.sendEvent(event, LinkedHashMap(d).apply {
                    remove("toSocketId")
                    put("fromSocketId", id(client))
                    put("fromUserId", me.id)
                    put("chatId", room.chat.id)
                })
                obj("ok" to true)
            }
        }
        ns.on(s, "voice:update") { me, d, client ->
            val room = roomOf(me, d.str("channelId"))
            val member = room.members[me.id]?.takeIf { it.socketId == id(client) } ?: fail(403, "Вы не в этом канале")
            (d["muted"] as? Boolean)?.let { member.muted = it }
            (d["deafened"] as? Boolean)?.let { member.deafened = it }
            (d["videoOn"] as? Boolean)?.let { member.videoOn = it }
            (d["screenShare"] as? Boolean)?.let { member.screenShare = it }
            room.toGroup("voice:state", obj("userId" to me.id) + room.flags(member))
            obj("ok" to true)
        }
        ns.on(s, "voice:visual-request") { me, d, client ->
            val chat = s.chatOf(me, d.str("chatId"))
            val states = rooms.values.filter { it.chat === chat }.flatMap { room ->
                room.members.values.map { obj("channelId" to room.channel.id, "userId" to it.userId, "videoOn" to it.videoOn, "screenShare" to it.screenShare) }
            }
            client.sendEvent("voice:visual-sync", obj("chatId" to chat.id, "states" to states))
            obj("ok" to true)
        }
        ns.on(s, "voice:moderate") { me, d, _ ->
            val room = roomOf(me, d.str("channelId"))
            if (!s.canManage(room.chat, me.id)) fail(403, "Нужны права администратора")
            val target = room.members[d.str("userId")]?.takeIf { it.userId != me.id } ?: fail(404, "Участник не в канале")
            when (d.str("action")) {
                "mute", "unmute" -> {
                    target.forceMuted = d["action"] == "mute"
                    room.toSockets("voice:forceMute", obj("userId" to target.userId, "forceMuted" to target.forceMuted))
                    room.toGroup("voice:roster", obj("participants" to room.roster()))
                }
                "kick" -> {
                    socket(target.socketId)?.sendEvent("voice:kicked", room.ids())
                    remove(room, target)
                }
                else -> fail(400, "Неизвестное действие")
            }
            obj("ok" to true)
        }
        ns.on(s, "voice:move") { me, d, _ ->
            val from = roomOf(me, d.str("fromChannelId"))
            if (!s.canManage(from.chat, me.id)) fail(403, "Нужны права администратора")
            val target = from.members[d.str("userId")]?.takeIf { it.userId != me.id } ?: fail(404, "Участник не в канале")
            if (!target.acceptsMove) fail(409, "Участника нельзя перенести")
            val to = from.chat.channels.firstOrNull { it.id == d.str("toChannelId") && it.id != from.channel.id }
                ?: fail(404, "Канал не найден")
            socket(target.socketId)?.sendEvent("voice:moved", obj(
                "chatId" to from.chat.id, "fromChannelId" to from.channel.id, "toChannelId" to to.id, "channelName" to to.name,
                "resumeKey" to randomToken(16),
            ))
            remove(from, target)
            // A place taken without a socket (test helpers) moves at once, as its client would rejoin.
            if (socket(target.socketId) == null) placeWithoutSocket(s.accounts.getValue(target.userId), to.id, true).forceMuted = target.forceMuted
            obj("ok" to true)
        }
        watchEvents()
        musicEvents()

        ns.addDisconnectListener { client ->
            synchronized(s.lock) {
                val socketId = id(client)
                val (room, member) = rooms.values.firstNotNullOfOrNull { r -> r.members.values.firstOrNull { it.socketId == socketId }?.let { r to it } }
                    ?: return@addDisconnectListener
                if (!member.recoverable) return@addDisconnectListener remove(room, member)
                // The place is kept for a while, for the client to take it back with its resumeKey.
                timers.schedule({
                    synchronized(s.lock) { if (room.members[member.userId] === member && member.socketId == socketId) remove(room, member) }
                }, grace.toMillis(), TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun join(me: Account, d: Map<String, Any?>, client: SocketIOClient): Map<String, Any?> {
        val room = roomOf(me, d.str("channelId"), joining = true)
        val socketId = id(client)
        val resume = d["resumeKey"] as? String
        var kept: Member? = null
        rooms.values.toList().forEach { other ->
            val member = other.members[me.id] ?: return@forEach
            val same = member.socketId == socketId || resume != null && resume == member.resumeKey
            if (other === room && same) {
                kept = member
            } else {
                // Another device, or another channel: that place ends.
                if (member.socketId != socketId && !same) socket(member.socketId)?.sendEvent("voice:replaced", other.ids())
                remove(other, member)
            }
        }
        val member = kept?.also { old ->
            if (old.socketId != socketId) {
                room.toSockets("voice:peer-left", obj("socketId" to old.socketId, "userId" to me.id), except = old.socketId)
                old.socketId = socketId
            }
        } ?: Member(me.id, socketId, d["acceptsMove"] == true, d["recoverable"] == true, randomToken(16)).also {
            room.members[me.id] = it
        }
        room.channel.participants.add(me.id)
        room.toSockets("voice:peer-joined", obj(
            "socketId" to socketId, "userId" to me.id, "username" to me.username, "displayName" to me.displayName,
            "avatarUrl" to me.avatarUrl,
        ), except = socketId)
        room.toGroup("voice:roster", obj("participants" to room.roster()))
        s.emit(room.chat.members.keys, "channels:update", obj("chatId" to room.chat.id))
        val peers = room.members.values.filter { it.socketId != socketId }.map { obj("socketId" to it.socketId, "userId" to it.userId) }
        return room.ids(obj("ok" to true, "socketId" to socketId, "resumeKey" to member.resumeKey, "peers" to peers, "participants" to room.roster()))
    }

    /** [user] takes a place in [channelId] as its client's `voice:join` would, without a socket (test-side helpers). */
    internal fun placeWithoutSocket(user: Account, channelId: String, acceptsMove: Boolean): Member {
        rooms.values.toList().forEach { other -> other.members[user.id]?.let { remove(other, it) } }
        val room = roomOf(user, channelId, joining = true)
        val member = Member(user.id, "", acceptsMove, false, randomToken(16)).also { room.members[user.id] = it }
        room.channel.participants.add(user.id)
        room.toGroup("voice:roster", obj("participants" to room.roster()))
        s.emit(room.chat.members.keys, "channels:update", obj("chatId" to room.chat.id))
        return member
    }

    private fun remove(room: Room, member: Member) {
        if (room.members[member.userId] !== member) return
        room.members.remove(member.userId)
        room.channel.participants.remove(member.userId)
        room.toSockets("voice:peer-left", obj("socketId" to member.socketId, "userId" to member.userId))
        room.music?.let { music ->
            music.listeners.remove(member.userId)
            if (music.hostId == member.userId || room.members.isEmpty()) stopMusic(room)
        }
        if (room.watch?.get("hostId") == member.userId || room.members.isEmpty()) stopWatch(room)
        room.toGroup("voice:roster", obj("participants" to room.roster()))
        s.emit(room.chat.members.keys, "channels:update", obj("chatId" to room.chat.id))
        if (room.members.isEmpty()) rooms.remove(room.channel.id)
    }

    private fun roomOf(me: Account, channelId: String, joining: Boolean = false): Room {
        rooms[channelId]?.let { room ->
            if (me.id !in room.chat.members) fail(403, "Вы не участник этой группы")
            return room
        }
        val chat = s.chats.values.firstOrNull { chat -> chat.channels.any { it.id == channelId } } ?: fail(404, "Канал не найден")
        if (me.id !in chat.members) fail(403, "Вы не участник этой группы")
        if (joining && chat.type != "channels") fail(400, "Голосовые каналы только в группах с каналами")
        val room = Room(chat, chat.channels.first { it.id == channelId })
        if (joining) rooms[channelId] = room
        return room
    }

    /** The room and place of [me] in channel `channelId` of [d], from this socket. */
    private fun place(me: Account, d: Map<String, Any?>, client: SocketIOClient): Pair<Room, Member> {
        val room = roomOf(me, d.str("channelId"))
        val member = room.members[me.id]?.takeIf { it.socketId == id(client) } ?: fail(403, "Вы не в этом канале")
        return room to member
    }

    private fun id(client: SocketIOClient) = client.sessionId.toString()
    private fun socket(socketId: String): SocketIOClient? = runCatching { ns.getClient(UUID.fromString(socketId)) }.getOrNull()
    private fun now() = s.now().toEpochMilli()

    // ---- watch together -------------------------------------------------------------------------

    private fun watchEvents() {
        ns.on(s, "watch:state") { me, d, client ->
            val (room, _) = place(me, d, client)
            val current = room.watch
            val session = d.str("sessionId")
            val seq = (d["seq"] as? Number)?.toLong() ?: fail(400, "Поле seq обязательно")
            val video = d.str("videoId")
            if (!video.matches(Regex("[A-Za-z0-9_-]{11}"))) fail(400, "Неверный videoId")
            val host = if (current == null || current["sessionId"] != session) me.id else current["hostId"] as String
            if (current != null && current["sessionId"] == session) {
                val last = (current["seq"] as Number).toLong()
                // The host may repeat its last state (a refresh); anything older is stale.
                if (seq < last || seq == last && me.id != host) fail(409, "Устаревшее состояние")
            }
            val position = ((d["positionMs"] as? Number)?.toLong() ?: 0L).coerceIn(0, 86_400_000L)
            room.watch = obj(
                "hostId" to host, "videoId" to video, "positionMs" to position, "paused" to (d["paused"] as? Boolean ?: true),
                "title" to (d["title"] as? String).orEmpty().take(240), "channelTitle" to (d["channelTitle"] as? String).orEmpty().take(160),
                "source" to "server", "height" to ((d["height"] as? Number)?.toInt() ?: 720), "sessionId" to session, "seq" to seq,
            )
            room.watchAt = now()
            room.toSockets("watch:state", watchPayload(room), except = id(client))
            obj("ok" to true, "seq" to seq)
        }
        ns.on(s, "watch:request") { me, d, client ->
            val room = roomOf(me, d.str("channelId"))
            if (room.watch != null) {
                client.sendEvent("watch:state", room.ids(watchPayload(room)))
                // The host answers with its live position.
                room.members[room.watch!!["hostId"]]?.takeIf { it.userId != me.id }?.let { socket(it.socketId)?.sendEvent("watch:request", room.ids()) }
            }
            obj("ok" to true)
        }
        ns.on(s, "watch:presence") { me, d, client ->
            val (room, member) = place(me, d, client)
            member.watching = d["watching"] as? Boolean ?: false
            room.toGroup("watch:presence", obj("userId" to me.id, "watching" to member.watching))
            obj("ok" to true)
        }
        ns.on(s, "watch:stop") { me, d, client ->
            val (room, _) = place(me, d, client)
            stopWatch(room, except = id(client))
            obj("ok" to true)
        }
    }

    /** The stored state with its position as of now (`at` is when the position was taken, `serverAt` now). */
    private fun watchPayload(room: Room): Map<String, Any?> = obj("at" to room.watchAt, "serverAt" to now()) + room.watch!!

    private fun stopWatch(room: Room, except: String? = null) {
        if (room.watch == null) return
        room.watch = null
        room.members.values.forEach { it.watching = false }
        room.toSockets("watch:stop", obj(), except = except)
    }

    // ---- shared music ---------------------------------------------------------------------------

    private fun musicEvents() {
        ns.on(s, "voice-music:start") { me, d, client ->
            val (room, _) = place(me, d, client)
            val music = room.music
            @Suppress("UNCHECKED_CAST")
            val track = (d["track"] as? Map<String, Any?>)?.let(::validTrack)
            when {
                track != null && music == null -> room.music = Music(me.id, track, now()).also { it.listeners += me.id }
                track != null -> {
                    host(music!!, me)
                    music.queue += obj("id" to randomToken(8), "track" to track, "addedById" to me.id)
                    music.seq++
                }
                music != null -> {
                    host(music, me)
                    if (d["trackId"] != music.track["id"]) fail(409, "Сейчас играет другой трек")
                    music.positionMs = ((d["positionMs"] as? Number)?.toLong() ?: music.position(now())).coerceAtLeast(0)
                    music.paused = d["paused"] as? Boolean ?: false
                    music.since = now()
                    music.seq++
                }
                else -> fail(400, "Нет трека")
            }
            publish(room)
        }
        ns.on(s, "voice-music:suggest") { me, d, client ->
            val (room, _) = place(me, d, client)
            val music = room.music ?: fail(409, "Музыка не играет")
            @Suppress("UNCHECKED_CAST")
            val track = (d["track"] as? Map<String, Any?>)?.let(::validTrack) ?: fail(400, "Нет трека")
            music.suggestions += obj("id" to randomToken(8), "track" to track, "userId" to me.id)
            music.seq++
            publish(room)
        }
        ns.on(s, "voice-music:review") { me, d, client ->
            val (room, music) = hosted(me, d, client)
            val entry = music.suggestions.firstOrNull { it["id"] == d.str("id") } ?: fail(404, "Предложение не найдено")
            music.suggestions.remove(entry)
            if (d["accept"] == true) music.queue += obj("id" to entry["id"], "track" to entry["track"], "addedById" to entry["userId"])
            music.seq++
            publish(room)
        }
        ns.on(s, "voice-music:next") { me, d, client ->
            val (room, music) = hosted(me, d, client)
            val next = music.queue.firstOrNull() ?: return@on stopMusic(room).let { obj("ok" to true) }
            play(room, music, next)
        }
        ns.on(s, "voice-music:queue-play") { me, d, client ->
            val (room, music) = hosted(me, d, client)
            play(room, music, music.queue.firstOrNull { it["id"] == d.str("id") } ?: fail(404, "Трека нет в очереди"))
        }
        ns.on(s, "voice-music:queue-remove") { me, d, client ->
            val (room, music) = hosted(me, d, client)
            if (!music.queue.removeIf { it["id"] == d.str("id") }) fail(404, "Трека нет в очереди")
            music.seq++
            publish(room)
        }
        ns.on(s, "voice-music:listen") { me, d, client ->
            val (room, _) = place(me, d, client)
            val music = room.music ?: fail(409, "Музыка не играет")
            if (d["listening"] == true) music.listeners += me.id else music.listeners -= me.id
            music.seq++
            publish(room)
        }
        ns.on(s, "voice-music:stop") { me, d, client ->
            val (room, _) = hosted(me, d, client)
            stopMusic(room)
            obj("ok" to true)
        }
        ns.on(s, "voice-music:request") { me, d, client ->
            val room = roomOf(me, d.str("channelId"))
            client.sendEvent(if (room.music == null) "voice-music:empty" else "voice-music:state", room.ids(room.music?.let { musicPayload(it) }.orEmpty()))
            obj("ok" to true)
        }
    }

    private fun host(music: Music, me: Account) {
        if (music.hostId != me.id) fail(403, "Управляет музыкой ведущий")
    }

    private fun hosted(me: Account, d: Map<String, Any?>, client: SocketIOClient): Pair<Room, Music> {
        val (room, _) = place(me, d, client)
        val music = room.music ?: fail(409, "Музыка не играет")
        host(music, me)
        return room to music
    }

    private fun validTrack(track: Map<String, Any?>): Map<String, Any?> {
        val id = (track["id"] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, "У трека нет id")
        val url = (track["audioUrl"] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, "У трека нет audioUrl")
        return obj(
            "id" to id, "title" to (track["title"] as? String).orEmpty(), "artist" to (track["artist"] as? String).orEmpty(),
            "audioUrl" to url, "artworkUrl" to track["artworkUrl"] as? String, "duration" to track["duration"] as? Number,
            "provider" to (track["provider"] as? String).orEmpty(),
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun play(room: Room, music: Music, entry: Map<String, Any?>): Map<String, Any?> {
        music.queue.remove(entry)
        music.track = entry["track"] as Map<String, Any?>
        music.positionMs = 0
        music.paused = false
        music.since = now()
        music.seq++
        return publish(room)
    }

    private fun musicPayload(music: Music) = obj(
        "hostId" to music.hostId, "track" to music.track, "positionMs" to music.position(now()), "paused" to music.paused,
        "seq" to music.seq, "listenerIds" to music.listeners.toList(), "queue" to music.queue.toList(),
        "suggestions" to music.suggestions.toList(),
    )

    private fun publish(room: Room): Map<String, Any?> {
        val music = room.music ?: return obj("ok" to true)
        room.toGroup("voice-music:state", musicPayload(music))
        return obj("ok" to true, "seq" to music.seq)
    }

    private fun stopMusic(room: Room) {
        if (room.music == null) return
        room.music = null
        room.toGroup("voice-music:stop", obj())
    }
}

/** GET watch/resolve?url=: the video a watch-together link names, with its streams on voice-app.example. */
internal fun Router.voiceRoutes(s: StubServer) {
    get("watch/resolve") { c ->
        val raw = c.query("url")?.trim() ?: fail(400, "Параметр url обязателен")
        val id = videoId(raw) ?: fail(400, "Ссылка не распознана")
        val host = runCatching { URI(raw).host }.getOrNull() ?: "youtube.com"
        val qualities = listOf(720, 360).map { height ->
            val token = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest("${c.me.id}:$id:$height".toByteArray()),
            ).take(32)
            obj("height" to height, "url" to "https://voice-app.example/api/watch/stream?v=$id&h=$height&token=$token", "label" to "${height}p")
        }
        obj("videoId" to id, "title" to "Видео $id", "channelTitle" to host.removePrefix("www."), "qualities" to qualities)
    }
}

/** The 11-character video id of a link (watch?v=, youtu.be/, /shorts/, /embed/, /live/) or of a bare id. */
private fun videoId(raw: String): String? {
    val pattern = Regex("^[A-Za-z0-9_-]{11}$")
    if (pattern.matches(raw)) return raw
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    if (uri.scheme !in setOf("http", "https")) return null
    val query = uri.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val path = uri.path.orEmpty().trim('/').split('/')
    val candidate = when {
        uri.host.orEmpty().endsWith("youtu.be") -> path.firstOrNull()
        path.firstOrNull() == "watch" -> query["v"]
        path.firstOrNull() in setOf("shorts", "embed", "live") -> path.getOrNull(1)
        else -> null
    }
    return candidate?.takeIf { pattern.matches(it) }
}
