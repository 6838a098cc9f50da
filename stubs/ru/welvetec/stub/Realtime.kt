// The test-side stand-in of the app's server: the Socket.IO namespace /ws. A client authenticates
// with the handshake auth payload {"token": <access token>} (or a `token` query parameter); a bad
// token gets a connect error {"message": ...}. Each socket joins the rooms user:<id> and
// device:<id>; events to a user go to every socket of that user.
package ru.welvetec.stub

import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace

internal class Realtime(private val s: StubServer, private val ns: SocketIONamespace) {
    private val sockets = HashMap<String, MutableSet<SocketIOClient>>()
    internal val calls = CallRelay(s, ns)
    internal val voice = VoiceRelay(s, ns)

    init {
        ns.addAuthTokenListener { auth, client ->
            val token = ((auth as? Map<*, *>)?.get("token") as? String) ?: client.handshakeData.getSingleUrlParam("token")
            try {
                val (user, device) = synchronized(s.lock) { s.session(token) }
                client.set(USER, user.id)
                client.set(DEVICE, device.id)
                AuthTokenResult.AuthTokenResultSuccess
            } catch (e: ApiError) {
                s.log("socket rejected: ${e.message}")
                AuthTokenResult(false, mapOf("message" to e.message))
            }
        }
        ns.addConnectListener { client ->
            synchronized(s.lock) {
                if (client.get<String>(USER) == null) {
                    // No auth payload: the query parameter, else the socket is refused.
                    val session = runCatching { s.session(client.handshakeData.getSingleUrlParam("token")) }.getOrNull()
                    if (session == null) {
                        client.disconnect()
                        return@addConnectListener
                    }
                    client.set(USER, session.first.id)
                    client.set(DEVICE, session.second.id)
                }
                val userId = client.get<String>(USER)
                val user = s.accounts[userId] ?: return@addConnectListener client.disconnect()
                client.joinRoom("user:$userId")
                client.joinRoom("device:${client.get<String>(DEVICE)}")
                val wasOnline = s.isOnline(userId)
                sockets.getOrPut(userId) { linkedSetOf() } += client
                s.log("socket connected: @${user.username}")
                if (!wasOnline && s.isOnline(userId)) s.presenceChanged(user)
            }
        }
        ns.addDisconnectListener { client ->
            synchronized(s.lock) {
                val userId = client.get<String>(USER) ?: return@addDisconnectListener
                val set = sockets[userId] ?: return@addDisconnectListener
                if (!set.remove(client)) return@addDisconnectListener
                if (set.isEmpty()) sockets.remove(userId)
                val user = s.accounts[userId] ?: return@addDisconnectListener
                s.log("socket disconnected: @${user.username}")
                if (set.isEmpty() && user.active) s.presenceChanged(user)
            }
        }

        // Acks: the saved Message for send/edit/pin, {messageId, scope} for delete,
        // {messageId, chatId, reactions} for reactions, {ok: true, ...} otherwise; {error, status} on failure.
        on("message:send") { me, d ->
            s.messageJson(s.postMessage(me, d.str("chatId"), (d["content"] as? String).orEmpty(), d["clientMessageId"] as? String,
                d["replyToId"] as? String, attachmentsOf(d["attachments"])))
        }
        on("message:edit") { me, d -> s.messageJson(s.editMessage(me, d.messageId(), (d["content"] ?: d["newContent"]) as? String ?: "")) }
        on("message:delete") { me, d -> s.deleteMessage(me, d.messageId()) }
        on("message:pin") { me, d -> s.messageJson(s.pinMessage(me, d.messageId(), (d["pinned"] ?: d["isPinned"]) as? Boolean)) }
        on("reaction:add") { me, d -> obj("messageId" to d.messageId(), "reactions" to s.react(me, d.messageId(), d.str("emoji"), true)) }
        on("reaction:remove") { me, d -> obj("messageId" to d.messageId(), "reactions" to s.react(me, d.messageId(), d.str("emoji"), false)) }
        on("chat:markRead") { me, d ->
            val ids = (d["chatIds"] as? List<*>)?.map { it.toString() } ?: listOfNotNull(d["chatId"] as? String)
            obj("ok" to true, "chatIds" to s.markRead(me, ids))
        }
        on("typing:start") { me, d -> typing(me, d.str("chatId"), "typing:start") }
        on("typing:stop") { me, d -> typing(me, d.str("chatId"), "typing:stop") }
        on("presence:setActive") { me, d ->
            val active = (d["active"] ?: d["isActive"]) as? Boolean ?: true
            val before = s.isOnline(me.id)
            me.active = active
            if (before != s.isOnline(me.id)) s.presenceChanged(me)
            obj("ok" to true, "isOnline" to s.isOnline(me.id))
        }
    }

    private fun typing(me: Account, chatId: String, event: String): Map<String, Any?> {
        val chat = s.chatOf(me, chatId)
        s.emit(chat.members.keys - me.id, event, obj("chatId" to chat.id, "userId" to me.id))
        return obj("ok" to true)
    }

    private fun Map<String, Any?>.str(key: String): String = (this[key] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, "Поле $key обязательно")
    private fun Map<String, Any?>.messageId(): String = ((this["messageId"] ?: this["id"]) as? String) ?: fail(400, "Поле messageId обязательно")

    private fun on(event: String, handler: (Account, Map<String, Any?>) -> Any?) {
        ns.addEventListener(event, Any::class.java) { client, data, ack ->
            s.log("socket event $event")
            val reply: Any = try {
                synchronized(s.lock) {
                    val me = client.get<String>(USER)?.let { s.accounts[it] } ?: fail(401, "Сокет не авторизован")
                    if (client.get<String>(DEVICE) !in s.devices) fail(401, "Сессия завершена")
                    @Suppress("UNCHECKED_CAST")
                    handler(me, data as? Map<String, Any?> ?: emptyMap()) ?: obj("ok" to true)
                }
            } catch (e: ApiError) {
                obj("error" to e.message, "status" to e.status)
            } catch (e: Exception) {
                e.printStackTrace()
                obj("error" to e.toString(), "status" to 500)
            }
            if (ack.isAckRequested) ack.sendAckData(reply)
        }
    }

    fun toUsers(userIds: List<String>, event: String, payload: Any) =
        userIds.forEach { ns.getRoomOperations("user:$it").sendEvent(event, payload) }

    fun isOnline(userId: String) = sockets[userId]?.isNotEmpty() == true

    fun disconnectDevice(deviceId: String) = ns.getRoomOperations("device:$deviceId").clients.toList().forEach { it.disconnect() }

    private companion object {
        const val USER = "userId"
        const val DEVICE = "deviceId"
    }
}
