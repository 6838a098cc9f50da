/*
 * connect() captures the active AccountRequest, increments the generation counter connection under
 * the lock, and launches open() on an IO scope. open() reads or refreshes the token and builds a
 * Socket.IO client whose callbacks check isCurrent(id) before touching any state. It installs that
 * client only if its generation still matches. Incoming events are tagged with the account id and
 * forwarded to events. emit, emitWithAck and flushReads send through the installed socket. Read
 * marks wait in pendingReads until their account's socket is connected and the server acknowledges
 * them.
 */
package ru.welvetec.core.network.socket

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import org.json.JSONArray
import org.json.JSONObject
import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.auth.AccountRequest
import ru.welvetec.core.network.auth.AccountRequests
import ru.welvetec.core.network.auth.TokenRefresher
import kotlin.coroutines.resume

/**
 * The Socket.IO connection of the active account (path /socket.io, namespace /ws), authenticated
 * with its access token. A rejected token is refreshed once per attempt; when that fails the state
 * becomes [SocketState.Down]. Each connect() replaces the previous connection, and events of an
 * older connection are ignored.
 */
@Singleton
class WelveTecSocket @Inject constructor(
    private val tokenStore: TokenStore,
    private val refresher: TokenRefresher,
    private val json: Json,
) {
    /**
     * SupervisorJob keeps one failed open() from cancelling the scope and every later attempt.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow<SocketState>(SocketState.Disconnected)
    val state: StateFlow<SocketState> = _state.asStateFlow()
    /**
     * With no collector, events are not kept because there is no replay; once 256 events wait on a
     * slow collector, tryEmit fails and drops new ones.
     */
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 256)
    val events: Flow<SocketEvent> = _events.asSharedFlow()

    /**
     * Guards socket, owner, connection and pendingReads; socket callbacks take it too, through
     * isCurrent.
     */
    private val lock = Any()
    private var socket: Socket? = null
    private var owner: AccountRequest? = null
    /**
     * Generation number: connect() and disconnect() each increment it, so open() calls and
     * callbacks holding an older value back off.
     */
    private var connection = 0L
    /**
     * Keyed by the whole AccountRequest in insertion order; each set drops duplicate chat ids.
     */
    private val pendingReads = LinkedHashMap<AccountRequest, MutableSet<String>>()

    fun connect() {
        val request = AccountRequests.active
        // Closing the old socket and incrementing the counter together means an open() still
        // running for the old id cannot install its socket.
        val id = synchronized(lock) {
            socket?.close()
            socket = null
            owner = request
            ++connection
        }
        // The generation is incremented even with no account, so earlier attempts still cannot
        // connect.
        if (request.accountId == null) {
            _state.value = SocketState.Disconnected
            return
        }
        _state.value = SocketState.Connecting
        // The first attempt uses the stored token without refreshing it.
        scope.launch { open(id, request, refreshFirst = false) }
    }

    fun disconnect() {
        synchronized(lock) {
            socket?.close()
            socket = null
            owner = null
            // This makes any pending open() and any callbacks of the closed socket do nothing.
            connection++
        }
        _state.value = SocketState.Disconnected
    }

    fun isConnected(): Boolean = synchronized(lock) { socket?.connected() == true }

    fun emit(name: String, payload: JsonObject) {
        // Fire and forget: dropped without error when no socket is connected. The payload is
        // reparsed into a JSONObject for the Socket.IO client.
        current()?.emit(name, JSONObject(payload.toString()))
    }

    /**
     * Sends [payload] and waits for the server's acknowledgement. Returns null when not connected,
     * when [owner] is not the connected account, or when no acknowledgement comes in time.
     */
    suspend fun emitWithAck(
        name: String,
        payload: JsonObject,
        owner: String? = null,
        timeoutMillis: Long = ACK_TIMEOUT_MS,
    ): JsonElement? {
        // A null owner accepts any account; otherwise the installed socket must belong to that
        // account id.
        val target = synchronized(lock) {
            socket?.takeIf { owner == null || this.owner?.accountId == owner }
        } ?: return null
        if (!target.connected()) return null
        // On timeout the coroutine is cancelled, so an Ack that arrives late finds the
        // continuation inactive and is ignored.
        return withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                target.emit(name, arrayOf<Any>(JSONObject(payload.toString())), Ack { args ->
                    if (continuation.isActive) continuation.resume(args.firstOrNull()?.let(::toJson))
                })
            }
        }
    }

    /**
     * Queues read marks for [owner]; they go out at once when that account is connected, otherwise
     * with the next [flushReads].
     */
    fun markRead(chatIds: Collection<String>, owner: AccountRequest) {
        // Empty input queues nothing and does not trigger a flush.
        if (chatIds.isEmpty()) return
        synchronized(lock) { pendingReads.getOrPut(owner) { linkedSetOf() }.addAll(chatIds) }
        // isConnected ignores the account, but flushReads sends only the owner's marks, so marks
        // for other accounts stay queued.
        if (isConnected()) flushReads()
    }

    /** Sends every queued read mark of the connected account in one event. */
    fun flushReads() {
        // Example: the queue holds A1 with c1 and A2 with c2, both for the same account id, and
        // owner is A2. A1 is discarded, and c2 is removed from the queue and sent.
        val (target, request, chatIds) = synchronized(lock) {
            val request = owner ?: return
            // When not connected this returns, and the marks stay queued.
            val target = socket?.takeIf { it.connected() } ?: return
            // Marks queued under another generation of this account are dropped.
            pendingReads.keys.removeAll { it != request && it.accountId == request.accountId }
            val chatIds = pendingReads.remove(request)?.toList() ?: return
            Triple(target, request, chatIds)
        }
        val payload = buildJsonObject { putJsonArray("chatIds") { chatIds.forEach { add(JsonPrimitive(it)) } } }
        target.emit("chat:markRead", arrayOf<Any>(JSONObject(payload.toString())), Ack { args ->
            val reply = args.firstOrNull()?.let(::toJson) as? JsonObject
            // A refused batch is queued again for the next flush.
            if (reply == null || reply["error"] != null) {
                // The marks are requeued under the request captured before sending; if the owner
                // has changed by then, the next flush discards them as another generation.
                synchronized(lock) { pendingReads.getOrPut(request) { linkedSetOf() }.addAll(chatIds) }
            }
        })
    }

    private fun current(): Socket? = synchronized(lock) { socket?.takeIf { it.connected() } }

    /**
     * id is the generation of this attempt; refreshFirst is true only on the retry after a
     * rejected handshake.
     */
    private suspend fun open(id: Long, request: AccountRequest, refreshFirst: Boolean) {
        val stored = tokenStore.current()
        // On the retry, the stored access token and the request go to refresher.refresh; a null
        // result ends in Down("unauthorized").
        val token = if (refreshFirst) refresher.refresh(stored?.accessToken, request)?.accessToken else stored?.accessToken
        if (token == null) {
            if (isCurrent(id)) _state.value = SocketState.Down(if (refreshFirst) "unauthorized" else "signed out")
            return
        }
        val options = IO.Options().apply {
            path = WelveTecEndpoints.SOCKET_PATH
            // forceNew gives each attempt its own connection; reconnection lets the client retry
            // lost connections with this same token.
            forceNew = true
            reconnection = true
            auth = mutableMapOf("token" to token)
        }
        val created = IO.socket(URI(WelveTecEndpoints.SOCKET_URL), options)
        val accountId = request.accountId
        created.on(Socket.EVENT_CONNECT) {
            if (isCurrent(id)) _state.value = SocketState.Connected
        }
        created.on(Socket.EVENT_DISCONNECT) { args ->
            // The client reconnects by itself unless the server or disconnect() closed it.
            if (isCurrent(id)) {
                // That reason marks a server-side close, after which the client does not
                // reconnect; any other reason shows Connecting while it retries.
                _state.value = if (args.firstOrNull() == "io server disconnect") SocketState.Down("server disconnect") else SocketState.Connecting
            }
        }
        created.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val rejected = (args.firstOrNull() as? JSONObject)?.optString("message").orEmpty()
            // Errors without a message string are left to the client's own reconnection and are
            // not handled here.
            if (!isCurrent(id) || rejected.isEmpty()) return@on
            // The server refused the handshake: the token is refreshed once before trying again.
            created.close()
            // This is already the retry, so the server's message becomes the Down reason and there
            // is at most one refresh per connect().
            if (refreshFirst) {
                _state.value = SocketState.Down(rejected)
            } else {
                // The retry reuses the same id, so it installs its socket unless connect() or
                // disconnect() has run in the meantime.
                scope.launch { if (isCurrent(id)) open(id, request, refreshFirst = true) }
            }
        }
        created.onAnyIncoming { args ->
            val name = args.firstOrNull() as? String ?: return@onAnyIncoming
            if (!isCurrent(id)) return@onAnyIncoming
            // A missing payload becomes an empty object, so collectors always receive a
            // JsonElement.
            val payload = args.getOrNull(1)?.let(::toJson) ?: JsonObject(emptyMap())
            _events.tryEmit(SocketEvent(name, payload, accountId))
        }
        // The socket is installed only if no connect() or disconnect() ran while the token was
        // being fetched; otherwise it is closed unused.
        val keep = synchronized(lock) {
            if (connection == id) {
                socket = created
                true
            } else {
                false
            }
        }
        // connect() is called only after the socket is installed, so the callbacks and emit calls
        // can reach it through socket.
        if (keep) created.connect() else created.close()
    }

    private fun isCurrent(id: Long) = synchronized(lock) { connection == id }

    /**
     * Turns callback arguments into kotlinx JSON: org.json trees are reparsed from text, JSON null
     * becomes Kotlin null, and unknown types fall back to their string form.
     */
    private fun toJson(value: Any?): JsonElement? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject, is JSONArray -> json.parseToJsonElement(value.toString())
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    private companion object {
        /**
         * Default wait for emitWithAck: 10,000 ms, that is 10 seconds.
         */
        const val ACK_TIMEOUT_MS = 10_000L
    }
}
