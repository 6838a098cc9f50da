// The test-side stand-in of the app's server: one TLS server (default 127.0.0.1:443) that serves
// the REST API under /api/ and Socket.IO at /socket.io, namespace /ws, with all state in memory.
// Start it from a test with StubServer().start(), or as a process with main() (see stubs/README.md).
package ru.welvetec.stub

import com.corundumstudio.socketio.AuthorizationListener
import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.scheduler.CancelableScheduler
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubServer(
    val port: Int = 443,
    val host: String = System.getProperty("welvetec.stub.host") ?: "127.0.0.1",
    private val keystore: String = System.getProperty(KEYSTORE_PROPERTY) ?: "target/stub-server/stub.p12",
    private val keystorePassword: String = System.getProperty("$KEYSTORE_PROPERTY.password") ?: "changeit",
) {
    /** Lifetime of access tokens; tests shorten it (or move [clock]) to make tokens expire. */
    var accessTokenTtl: Duration = Duration.ofMinutes(15)
    var refreshTokenTtl: Duration = Duration.ofDays(30)
    /** The server's time: token expiry, createdAt of messages, lastReadAt, lastSeen. */
    var clock: Clock = Clock.systemUTC()
    /** Prints every request and socket event to stdout. Mails are always printed. */
    var verbose: Boolean = System.getProperty("welvetec.stub.verbose") == "true"

    /** Every mutation and read runs under this lock, so answers are consistent. */
    internal val lock = Any()
    internal val accounts = LinkedHashMap<String, Account>()
    internal val devices = LinkedHashMap<String, Device>()
    internal val refreshGrants = HashMap<String, RefreshGrant>()
    internal val challenges = HashMap<String, Challenge>()
    internal val chats = LinkedHashMap<String, Chat>()
    internal val messages = HashMap<String, Msg>()
    internal val invites = HashMap<String, Invite>()
    internal val media = HashMap<String, MediaFile>()
    internal val stickerPacks = LinkedHashMap<String, StickerPackData>()
    internal val tracks = LinkedHashMap<String, Track>()
    /** The external music catalog (MusicCatalog.kt); tests add to it. */
    val catalog = MusicCatalog()
    private val mails = CopyOnWriteArrayList<Pair<String, String>>()
    private val jwtKey = randomToken(32).toByteArray()

    private var io: SocketIOServer? = null
    internal var realtime: Realtime? = null
    internal val api = Api(this)
    internal val downloads by lazy { Downloads(File(keystore), keystorePassword) }

    // ---- lifecycle ---------------------------------------------------------------------------

    fun start(): StubServer = apply {
        check(io == null) { "already started" }
        val store = File(keystore)
        require(store.isFile) { "No keystore at ${store.absolutePath}: the Maven build makes it (generate-test-resources)" }
        val config = Configuration().apply {
            hostname = host
            port = this@StubServer.port
            context = "/socket.io"
            keyStore = ByteArrayInputStream(store.readBytes())
            keyStorePassword = this@StubServer.keystorePassword
            keyStoreFormat = "PKCS12"
            sslProtocol = "TLS"
            maxHttpContentLength = 128 * 1024 * 1024
            maxFramePayloadLength = 16 * 1024 * 1024
            isAllowCustomRequests = true
            socketConfig.isReuseAddress = true
            // A client's upgrade to websocket waits for its open poll to end, which the next ping
            // ends: at the default 25 s, packets sent meanwhile (a connect, a message) waited as long.
            pingInterval = 5_000
            // A `token` query parameter, when given, must be valid already at the handshake.
            authorizationListener = AuthorizationListener { data ->
                val token = data.getSingleUrlParam("token")
                val ok = token == null || runCatching { synchronized(lock) { session(token) } }.isSuccess
                if (ok) AuthorizationResult.SUCCESSFUL_AUTHORIZATION else AuthorizationResult.FAILED_AUTHORIZATION
            }
        }
        val server = SocketIOServer(config)
        // The constructor's default initializer is replaced; its timer is released (else Netty
        // reports a leak when it is collected).
        val default = SocketIOServer::class.java.getDeclaredField("pipelineFactory").apply { isAccessible = true }.get(server)
        (SocketIOChannelInitializer::class.java.getDeclaredField("scheduler").apply { isAccessible = true }.get(default)
            as CancelableScheduler).shutdown()
        server.setPipelineFactory(ApiChannelInitializer(this))
        realtime = Realtime(this, server.addNamespace("/ws"))
        server.start()
        io = server
        log("listening on https://$host:$port (REST /api/, Socket.IO /socket.io namespace /ws)")
    }

    fun stop() {
        io?.stop()
        io = null
        realtime = null
    }

    // ---- test-side API -----------------------------------------------------------------------

    /** Creates a verified account (or an unverified one, which must verify its mail first). */
    fun createAccount(
        username: String,
        email: String = "$username@app.example",
        password: String = "password",
        displayName: String? = null,
        verified: Boolean = true,
    ): Account = synchronized(lock) {
        require(findByIdentifier(email) == null && findByIdentifier(username) == null) { "$username/$email exists" }
        Account(newId(now()), email.lowercase(), username, password, displayName, now()).also {
            it.verified = verified
            accounts[it.id] = it
        }
    }

    fun account(usernameOrEmail: String): Account? = synchronized(lock) { findByIdentifier(usernameOrEmail) }

    /** Signs [user] in on a new device, as a password login would. */
    fun issueTokens(user: Account, deviceInfo: String = "test"): StubTokens = synchronized(lock) { signIn(user, deviceInfo) }

    /** Turns on two-factor login for [username]; returns the code that finishes each login. */
    fun enableTwoFactor(username: String): String = synchronized(lock) {
        val account = requireNotNull(findByIdentifier(username)) { "no account $username" }
        randomCode().also {
            account.twoFactorCode = it
            mail(account.email, "Код двухфакторного входа WelveTec: $it")
        }
    }

    /** The mails sent to [email] (verification, password reset and two-factor codes), oldest first. */
    fun mailbox(email: String): List<String> = mails.filter { it.first.equals(email, true) }.map { it.second }

    /** The last six-digit code mailed to [email]. */
    fun lastCode(email: String): String? = mailbox(email).lastOrNull()?.let { Regex("\\b\\d{6}\\b").find(it)?.value }

    /** Opens (or returns) the direct chat of [a] and [b]; returns its id. */
    fun createDirectChat(a: Account, b: Account): String = synchronized(lock) { directChat(a, b).id }

    /** Creates a group ([type] "group", "simple" or "channels") owned by [owner]; returns its id. */
    fun createGroup(owner: Account, name: String, members: List<Account>, type: String = "group"): String = synchronized(lock) {
        newGroup(owner, name, members.map { it.id }, type, null).id
    }

    /** Posts a message as [sender] exactly as message:send would (events included); returns its id. */
    fun sendMessage(sender: Account, chatId: String, content: String, replyToId: String? = null): String =
        synchronized(lock) { postMessage(sender, chatId, content, null, replyToId, emptyList()).id }

    /** Adds a sticker pack to the store: stickers are (emoji, image url) pairs. Returns the pack id. */
    fun addStickerPack(title: String, stickers: List<Pair<String, String>>, owner: Account? = null): String = synchronized(lock) {
        val id = newId(now())
        val items = stickers.mapIndexed { i, (emoji, url) ->
            obj("id" to "$id-$i", "packId" to id, "url" to url, "emoji" to emoji, "width" to 512, "height" to 512, "animated" to false)
        }
        stickerPacks[id] = StickerPackData(id, title, owner?.id, items)
        id
    }

    /** Publishes [release] on the download host (downloads.example); null publishes nothing. */
    fun publishAndroid(release: PublishedApk?) { downloads.published = release }

    /** The certificate (DER) this server signs the APKs of the download host with. */
    val signingCertificate: ByteArray get() = downloads.signingCertificate

    fun isOnline(userId: String): Boolean = realtime?.isOnline(userId) == true && accounts[userId]?.active == true

    // ---- tokens and sessions -----------------------------------------------------------------

    internal fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)

    internal fun signIn(user: Account, deviceInfo: String?): StubTokens {
        val device = Device(newId(now()), user.id, deviceInfo, now())
        devices[device.id] = device
        return StubTokens(accessToken(user, device), newRefreshToken(user.id, device.id), device.id, user.id)
    }

    internal fun accessToken(user: Account, device: Device): String {
        val claims = mapOf(
            "sub" to user.id, "deviceId" to device.id, "username" to user.username,
            "iat" to now().epochSecond, "exp" to now().plus(accessTokenTtl).epochSecond,
        )
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString(mapper.writeValueAsBytes(mapOf("alg" to "HS256", "typ" to "JWT")))
        val body = b64.encodeToString(mapper.writeValueAsBytes(claims))
        return "$head.$body.${b64.encodeToString(hmac("$head.$body"))}"
    }

    internal fun newRefreshToken(userId: String, deviceId: String): String =
        randomToken(32).also { refreshGrants[it] = RefreshGrant(userId, deviceId, now().plus(refreshTokenTtl)) }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }.doFinal(text.toByteArray())

    /** The account and device of a valid access token; otherwise a 401 ApiError. */
    internal fun session(token: String?): Pair<Account, Device> {
        if (token.isNullOrBlank()) fail(401, "Требуется авторизация")
        val parts = token.split('.')
        if (parts.size != 3 || !java.security.MessageDigest.isEqual(
                hmac("${parts[0]}.${parts[1]}"), runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull())
        ) fail(401, "Недействительный токен")
        val claims = mapper.readValue(Base64.getUrlDecoder().decode(parts[1]), Map::class.java)
        val exp = (claims["exp"] as Number).toLong()
        if (exp <= now().epochSecond) fail(401, "Срок действия токена истёк")
        val device = devices[claims["deviceId"]] ?: fail(401, "Сессия завершена")
        val user = accounts[claims["sub"]] ?: fail(401, "Аккаунт не найден")
        device.lastActive = now()
        return user to device
    }

    /** Ends a device's session: its refresh tokens stop working and its sockets are closed. */
    internal fun revokeDevice(device: Device) {
        devices.remove(device.id)
        refreshGrants.values.removeIf { it.deviceId == device.id }
        realtime?.disconnectDevice(device.id)
    }

    // ---- shared lookups and rules ------------------------------------------------------------

    internal fun findByIdentifier(identifier: String): Account? {
        val id = identifier.trim().removePrefix("@")
        return accounts.values.firstOrNull { it.email.equals(id, true) || it.username.equals(id, true) }
    }

    internal fun user(id: String): Account = accounts[id] ?: fail(404, "Пользователь не найден")

    internal fun chatOf(me: Account, chatId: String): Chat {
        val chat = chats[chatId] ?: fail(404, "Чат не найден")
        if (me.id !in chat.members) fail(403, "Вы не участник этого чата")
        return chat
    }

    internal fun messageOf(me: Account, messageId: String): Pair<Chat, Msg> {
        val msg = messages[messageId]?.takeIf { !it.deleted && me.id !in it.hiddenFor } ?: fail(404, "Сообщение не найдено")
        return chatOf(me, msg.chatId) to msg
    }

    internal fun canManage(chat: Chat, userId: String) = chat.members[userId]?.role in setOf("owner", "admin")

    internal fun requireManager(chat: Chat, me: Account) {
        if (!chat.isGroup) fail(400, "Это не группа")
        if (!canManage(chat, me.id)) fail(403, "Нужны права администратора")
    }

    /** Users who share a chat with [userId], and the user itself. */
    internal fun contactsOf(userId: String): Set<String> =
        chats.values.filter { userId in it.members }.flatMapTo(linkedSetOf(userId)) { it.members.keys }

    internal fun savedChat(me: Account): Chat =
        chats.values.firstOrNull { it.saved && me.id in it.members } ?: Chat(newId(now()), false, "direct", null, now()).also {
            it.saved = true
            it.members[me.id] = Member(me.id, "owner", now())
            chats[it.id] = it
        }

    internal fun directChat(a: Account, b: Account): Chat {
        if (a.id == b.id) return savedChat(a)
        return chats.values.firstOrNull { !it.isGroup && !it.saved && it.members.keys == setOf(a.id, b.id) }
            ?: Chat(newId(now()), false, "direct", null, now()).also {
                it.members[a.id] = Member(a.id, "member", now())
                it.members[b.id] = Member(b.id, "member", now())
                chats[it.id] = it
            }
    }

    internal fun newGroup(owner: Account, name: String?, memberIds: List<String>, type: String?, description: String?): Chat {
        val title = name?.trim().orEmpty()
        if (title.isEmpty() || title.length > 64) fail(400, "Название группы: от 1 до 64 символов")
        val kind = when (type) { null, "" -> "group"; "group", "simple", "channels" -> type; else -> fail(400, "Неизвестный тип группы: $type") }
        val others = memberIds.distinct().filter { it != owner.id }.map { user(it) }
        return Chat(newId(now()), true, kind, title, now()).also { chat ->
            chat.description = description?.trim()?.takeIf { it.isNotEmpty() }
            chat.members[owner.id] = Member(owner.id, "owner", now())
            others.filter { owner.id !in it.blocked }.forEach { chat.members[it.id] = Member(it.id, "member", now()) }
            chats[chat.id] = chat
        }
    }

    // ---- messages (shared by REST and Socket.IO) ---------------------------------------------

    internal fun postMessage(
        sender: Account, chatId: String, content: String, clientMessageId: String?, replyToId: String?,
        attachments: List<Map<String, Any?>>,
    ): Msg {
        val chat = chatOf(sender, chatId)
        // A retried send (same clientMessageId) returns the message saved the first time.
        clientMessageId?.let { cid -> chat.messages.firstOrNull { it.clientMessageId == cid && it.senderId == sender.id } }
            ?.let { return it }
        if (content.isBlank() && attachments.isEmpty()) fail(400, "Пустое сообщение")
        if (content.length > 20_000) fail(400, "Сообщение длиннее 20000 символов")
        if (!chat.isGroup) {
            val other = chat.members.keys.firstOrNull { it != sender.id }?.let { accounts[it] }
            if (other != null && (other.id in sender.blocked || sender.id in other.blocked)) fail(403, "Пользователь заблокирован")
        }
        if (replyToId != null && messages[replyToId]?.chatId != chatId) fail(400, "Ответ на сообщение из другого чата")
        val msg = Msg(newId(now()), chatId, sender.id, content, now(), replyToId, clientMessageId, attachments)
        chat.messages += msg
        messages[msg.id] = msg
        chat.members[sender.id]?.let { it.lastReadAt = msg.createdAt; it.draft = "" }
        publish(chat, "message:new", msg, messageJson(msg))
        return msg
    }

    internal fun editMessage(me: Account, messageId: String, content: String): Msg {
        val (chat, msg) = messageOf(me, messageId)
        if (msg.senderId != me.id) fail(403, "Можно изменить только своё сообщение")
        if (content.isBlank()) fail(400, "Пустое сообщение")
        msg.content = content
        msg.isEdited = true
        publish(chat, "message:updated", msg, messageJson(msg))
        return msg
    }

    /** Deletes for everyone (own message, or a group admin), otherwise only for [me]. */
    internal fun deleteMessage(me: Account, messageId: String): Map<String, Any?> {
        val (chat, msg) = messageOf(me, messageId)
        val payload = obj("id" to msg.id, "messageId" to msg.id, "chatId" to chat.id)
        return if (msg.senderId == me.id || (chat.isGroup && canManage(chat, me.id))) {
            msg.deleted = true
            msg.isPinned = false
            publish(chat, "message:deleted", msg, payload)
            obj("messageId" to msg.id, "scope" to "all")
        } else {
            msg.hiddenFor += me.id
            publish(chat, "message:deleted", msg, payload, onlyFor = me.id)
            obj("messageId" to msg.id, "scope" to "me")
        }
    }

    internal fun pinMessage(me: Account, messageId: String, pinned: Boolean?): Msg {
        val (chat, msg) = messageOf(me, messageId)
        if (chat.isGroup && !canManage(chat, me.id)) fail(403, "Закреплять могут администраторы")
        msg.isPinned = pinned ?: !msg.isPinned
        publish(chat, "message:pinned", msg, messageJson(msg), socketPayload = obj("message" to messageJson(msg)))
        return msg
    }

    internal fun react(me: Account, messageId: String, emoji: String, add: Boolean): List<Map<String, Any?>> {
        val (chat, msg) = messageOf(me, messageId)
        if (emoji.isBlank() || emoji.length > 32) fail(400, "Неверная реакция")
        val entry = emoji to me.id
        if (add && entry !in msg.reactions) msg.reactions += entry
        if (!add) msg.reactions.remove(entry)
        val reactions = messageJson(msg)["reactions"] as List<Map<String, Any?>>
        publish(chat, "reaction:updated", msg, obj("messageId" to msg.id, "chatId" to chat.id, "reactions" to reactions))
        return reactions
    }

    internal fun markRead(me: Account, chatIds: List<String>): List<String> = chatIds.distinct().map { chatOf(me, it) }.map { chat ->
        val at = now()
        chat.members.getValue(me.id).lastReadAt = at
        emit(chat.members.keys, "chat:read", obj("chatId" to chat.id, "userId" to me.id, "lastReadAt" to iso(at)))
        chat.id
    }

    /** Logs the change for sync and sends it to the sockets of the chat's members (or of [onlyFor]). */
    private fun publish(chat: Chat, type: String, msg: Msg, payload: Map<String, Any?>, onlyFor: String? = null,
                        socketPayload: Map<String, Any?> = payload) {
        chat.events += SyncEvent(++chat.sequence, type, msg.id, payload, now(), onlyFor)
        emit(onlyFor?.let(::listOf) ?: chat.members.keys, type, socketPayload)
    }

    internal fun emit(userIds: Collection<String>, event: String, payload: Any) {
        log("emit $event to ${userIds.size} user(s)")
        realtime?.toUsers(userIds.toList(), event, payload)
    }

    internal fun presenceChanged(user: Account) {
        val online = isOnline(user.id)
        if (!online) user.lastSeen = now()
        val status = obj("userId" to user.id, "isOnline" to online, "lastSeen" to user.lastSeen?.takeIf { !online }?.let(::iso))
        emit(contactsOf(user.id).filter { accounts[it]?.let { c -> user.id !in c.blocked && c.id !in user.blocked } ?: false }, "user:status", status)
    }

    // ---- mail and log ------------------------------------------------------------------------

    internal fun mail(to: String, text: String) {
        mails += to to text
        println("[stub] mail to $to: $text")
    }

    internal fun log(line: String) {
        if (verbose) println("[stub] $line")
    }

    companion object {
        const val KEYSTORE_PROPERTY = "welvetec.stub.keystore"
    }
}

/** Runs the stub as a process: `[port [host]]`, plus `--seed` for accounts alice and bob (password "password"). */
fun main(args: Array<String>) {
    val plain = args.filter { !it.startsWith("--") }
    val server = StubServer(plain.getOrNull(0)?.toInt() ?: 443, plain.getOrNull(1) ?: "127.0.0.1")
    server.verbose = true
    if ("--seed" in args) {
        val alice = server.createAccount("alice", displayName = "Alice")
        val bob = server.createAccount("bob", displayName = "Bob")
        server.createDirectChat(alice, bob)
        println("[stub] seeded alice@app.example and bob@app.example, password \"password\"")
    }
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
