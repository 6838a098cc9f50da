// The test-side stand-in of the app's server: direct (1:1) call signalling on the Socket.IO
// namespace /ws. `call:invite` rings every other member of the direct chat (or answers the caller
// with `call:busy` when the callee is in another answered call or placing one); `call:ready`, `call:offer`, `call:answer`,
// `call:ice`, `call:state`, `call:reject`, `call:busy` and `call:end` go to the sockets of
// `toUserId` with `fromUserId` added; `call:sync:request` answers `call:sync` (a ringing or active
// call of the user) or `call:sync:empty`; a participant without sockets for [callGrace] leaves the
// call (`call:participant-left` to the other). `screen:source` keeps each participant's shared
// screen and sends the call's sources with a growing revision (`screen:sources`), also on
// `screen:sources-request`.
package ru.welvetec.stub

import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** How long a call participant may be without a socket before the call ends for them. */
var StubServer.callGrace: Duration
    get() = synchronized(lock) { realtime?.calls?.grace ?: CallRelay.DEFAULT_GRACE }
    set(value) = synchronized(lock) { realtime?.calls?.grace = value }

/** The chat ids of the calls the stub knows (ringing or active). */
fun StubServer.activeCalls(): Map<String, String> = synchronized(lock) {
    realtime?.calls?.calls?.mapValues { it.value.status }.orEmpty()
}

internal class CallRelay(private val s: StubServer, private val ns: SocketIONamespace) {
    class ActiveCall(val chatId: String, val callerId: String, val calleeId: String, val video: Boolean, val startedAt: Instant) {
        var status = "ringing"
        val screens = LinkedHashMap<String, Map<String, Any?>>()
        var revision = 0L
        fun other(userId: String) = if (userId == callerId) calleeId else callerId
        fun has(userId: String) = userId == callerId || userId == calleeId
    }

    val calls = LinkedHashMap<String, ActiveCall>()
    var grace: Duration = DEFAULT_GRACE
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-call-timers").apply { isDaemon = true } }
    private val leaving = HashMap<String, ScheduledFuture<*>>()

    init {
        ns.on(s, "call:invite") { me, d, _ ->
            val chat = directChat(me, d.str("chatId"))
            val callee = chat.members.keys.first { it != me.id }
            if (callOf(me.id)?.let { it.chatId != chat.id } == true) fail(409, "Вы уже в другом звонке")
            // In an answered call, or placing one: busy. A callee that only rings decides itself.
            val busy = calls.values.firstOrNull { it.chatId != chat.id && it.has(callee) && (it.status == "active" || it.callerId == callee) }
            if (busy != null) {
                s.emit(listOf(me.id), "call:busy", obj("chatId" to chat.id, "fromUserId" to callee))
                return@on obj("ok" to true, "chatId" to chat.id, "busy" to true)
            }
            val video = d["video"] as? Boolean ?: false
            val call = calls.getOrPut(chat.id) { ActiveCall(chat.id, me.id, callee, video, s.now()) }
            if (call.callerId != me.id) fail(409, "Собеседник уже звонит вам")
            s.emit(chat.members.keys - me.id, "call:invite", obj(
                "chatId" to chat.id, "fromUserId" to me.id, "fromUsername" to me.username, "fromDisplayName" to me.displayName,
                "fromAvatar" to me.avatarUrl, "members" to chat.members.keys.toList(), "video" to call.video,
            ))
            obj("ok" to true, "chatId" to chat.id)
        }
        ns.on(s, "call:ready") { me, d, _ -> relay(me, d, "call:ready") { it.status = "active" } }
        for (event in listOf("call:offer", "call:answer", "call:ice", "call:state")) {
            ns.on(s, event) { me, d, _ -> relay(me, d, event) }
        }
        for (event in listOf("call:reject", "call:busy", "call:end")) {
            ns.on(s, event) { me, d, _ -> relay(me, d, event) { calls.remove(it.chatId) } }
        }
        ns.on(s, "call:heartbeat") { me, d, _ ->
            val call = calls[d.str("chatId")]?.takeIf { it.has(me.id) } ?: fail(404, "Звонок не найден")
            obj("ok" to true, "status" to call.status)
        }
        ns.on(s, "call:sync:request") { me, _, client ->
            val call = callOf(me.id)
            if (call == null) {
                client.sendEvent("call:sync:empty", obj())
            } else {
                val caller = s.accounts[call.callerId]
                client.sendEvent("call:sync", obj(
                    "chatId" to call.chatId, "status" to call.status, "callerId" to call.callerId,
                    "callerName" to caller?.username, "callerDisplayName" to caller?.displayName, "callerAvatar" to caller?.avatarUrl,
                    "memberIds" to listOf(call.callerId, call.calleeId), "video" to call.video,
                    "startedAt" to iso(call.startedAt),
                ))
            }
            obj("ok" to true)
        }

        ns.on(s, "screen:source") { me, d, _ ->
            val call = screenCall(me, d)
            val source = d["sourceId"] as? String
            if (source.isNullOrBlank()) call.screens.remove(me.id)
            else call.screens[me.id] = obj(
                "ownerId" to me.id, "channelId" to channelOf(call), "sourceId" to source, "streamId" to d["streamId"] as? String,
            )
            call.revision++
            s.emit(listOf(call.callerId, call.calleeId), "screen:sources", sources(call))
            obj("ok" to true, "revision" to call.revision)
        }
        ns.on(s, "screen:sources-request") { me, d, client ->
            client.sendEvent("screen:sources", sources(screenCall(me, d)))
            obj("ok" to true)
        }
        ns.on(s, "screen:watch") { me, d, _ ->
            screenCall(me, d)
            obj("ok" to true)
        }

        ns.addDisconnectListener { client ->
            synchronized(s.lock) {
                val userId = client.get<String>("userId") ?: return@addDisconnectListener
                if (socketsOf(userId).any { it.sessionId != client.sessionId }) return@addDisconnectListener
                if (callOf(userId) == null) return@addDisconnectListener
                leaving.remove(userId)?.cancel(false)
                leaving[userId] = timers.schedule({ leave(userId) }, grace.toMillis(), TimeUnit.MILLISECONDS)
            }
        }
        ns.addConnectListener { client ->
            synchronized(s.lock) { client.get<String>("userId")?.let { leaving.remove(it)?.cancel(false) } }
        }
    }

    /** The user is still without a socket: the call ends for them and the other is told. */
    private fun leave(userId: String) = synchronized(s.lock) {
        leaving.remove(userId)
        if (socketsOf(userId).isNotEmpty()) return@synchronized
        val call = callOf(userId) ?: return@synchronized
        calls.remove(call.chatId)
        s.emit(listOf(call.other(userId)), "call:participant-left", obj("chatId" to call.chatId, "userId" to userId))
    }

    fun callOf(userId: String): ActiveCall? = calls.values.firstOrNull { it.has(userId) }

    private fun socketsOf(userId: String): Collection<SocketIOClient> = ns.getRoomOperations("user:$userId").clients

    private fun directChat(me: Account, chatId: String): Chat {
        val chat = s.chatOf(me, chatId)
        if (chat.isGroup || chat.saved || chat.members.size != 2) fail(400, "Звонки только в личных чатах")
        val other = chat.members.keys.first { it != me.id }.let(s::user)
        if (other.id in me.blocked || me.id in other.blocked) fail(403, "Пользователь заблокирован")
        return chat
    }

    /** Sends [event] to `toUserId` (the other member of the chat) with `fromUserId`; [then] runs on the call. */
    private fun relay(me: Account, d: Map<String, Any?>, event: String, then: (ActiveCall) -> Unit = {}): Map<String, Any?> {
        val chat = directChat(me, d.str("chatId"))
        val to = d.str("toUserId")
        if (to !in chat.members || to == me.id) fail(400, "Получатель не участник чата")
        val call = calls[chat.id]?.takeIf { it.has(me.id) } ?: fail(404, "Звонок не найден")
        s.emit(listOf(to), event, LinkedHashMap(d).apply { put("fromUserId", me.id) })
        then(call)
        return obj("ok" to true)
    }

    private fun channelOf(call: ActiveCall) = "call:${call.chatId}"

    private fun screenCall(me: Account, d: Map<String, Any?>): ActiveCall {
        val call = calls[d.str("chatId")]?.takeIf { it.has(me.id) && it.status == "active" } ?: fail(404, "Звонок не найден")
        if (d["channelId"] != channelOf(call)) fail(400, "Неверный канал трансляции")
        return call
    }

    private fun sources(call: ActiveCall) =
        obj("chatId" to call.chatId, "channelId" to channelOf(call), "revision" to call.revision, "sources" to call.screens.values.toList())

    companion object {
        val DEFAULT_GRACE: Duration = Duration.ofSeconds(20)
    }
}

// ---- shared by the relays ------------------------------------------------------------------

internal fun Map<String, Any?>.str(key: String): String =
    (this[key] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, "Поле $key обязательно")

/**
 * Adds a handler of [event] from an authenticated socket: it runs under the server's lock and its
 * result (or `{error, status}`) is the acknowledgement when one is asked for.
 */
internal fun SocketIONamespace.on(s: StubServer, event: String, handler: (Account, Map<String, Any?>, SocketIOClient) -> Any?) {
    addEventListener(event, Any::class.java) { client, data, ack ->
        s.log("socket event $event from ${client.get<String>("userId")?.let { s.accounts[it]?.username }}")
        val reply: Any = try {
            synchronized(s.lock) {
                val me = client.get<String>("userId")?.let { s.accounts[it] } ?: fail(401, "Сокет не авторизован")
                if (client.get<String>("deviceId") !in s.devices) fail(401, "Сессия завершена")
                @Suppress("UNCHECKED_CAST")
                handler(me, data as? Map<String, Any?> ?: emptyMap(), client) ?: obj("ok" to true)
            }
        } catch (e: ApiError) {
            s.log("socket event $event failed: ${e.message}")
            obj("error" to e.message, "status" to e.status)
        } catch (e: Exception) {
            e.printStackTrace()
            obj("error" to e.toString(), "status" to 500)
        }
        if (ack.isAckRequested) ack.sendAckData(reply)
    }
}
