// The test-side stand-in of the app's server (WelveTec API + Socket.IO): its in-memory state,
// JSON helpers and the JSON views (User, ChatSummary, Message, ...) whose field names are the
// protocol the app's core/network/api and core/model classes decode.
package ru.welvetec.stub

import com.fasterxml.jackson.databind.ObjectMapper
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

internal val mapper = ObjectMapper()
private val random = SecureRandom()
private val idCounter = AtomicLong(random.nextInt(1 shl 20).toLong())
private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** ISO-8601 UTC instant with milliseconds, e.g. 2025-01-02T03:04:05.678Z. */
internal fun iso(instant: Instant): String = isoFormat.format(instant)

/** A 24-hex-digit id that sorts by creation (seconds, then a counter), like a Mongo ObjectId. */
internal fun newId(now: Instant): String = "%08x%016x".format(now.epochSecond, idCounter.incrementAndGet())

internal fun randomToken(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

internal fun randomCode(): String = "%06d".format(random.nextInt(1_000_000))

/** A JSON object with the null values left out (the app reads absent keys as their defaults). */
internal fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> =
    pairs.filter { it.second != null }.toMap(LinkedHashMap())

/** An error answer: the HTTP status and the JSON body `{"message": ..., extra...}`. */
class ApiError(val status: Int, message: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(message)

internal fun fail(status: Int, message: String, vararg extra: Pair<String, Any?>): Nothing =
    throw ApiError(status, message, obj(*extra))

/** A registered user. Tests read it; the server changes it only under its lock. */
class Account internal constructor(
    val id: String,
    email: String,
    username: String,
    internal var password: String,
    displayName: String?,
    val createdAt: Instant,
) {
    var email = email; internal set
    var username = username; internal set
    var displayName = displayName; internal set
    var verified = false; internal set
    var bio: String? = null; internal set
    var avatarUrl: String? = null; internal set
    var birthday: String? = null; internal set
    var profileColor: String? = null; internal set
    var role: String? = null; internal set
    var lastSeen: Instant? = null; internal set
    internal var active = true
    internal var twoFactorCode: String? = null
    internal var verifyCode: String? = null
    internal var resetCode: String? = null
    internal val settings = LinkedHashMap<String, Any?>()
    internal val blocked = LinkedHashSet<String>()
    internal var folders: MutableMap<String, Any?>? = null
    internal val installedPacks = LinkedHashSet<String>()
    override fun toString() = "Account($id, @$username, $email)"
}

/** Access and refresh token of one signed-in device. */
data class StubTokens(val accessToken: String, val refreshToken: String, val deviceId: String, val userId: String)

internal class Device(val id: String, val userId: String, val info: String?, var lastActive: Instant)
internal class RefreshGrant(val userId: String, val deviceId: String, val expiresAt: Instant)
internal class Challenge(val userId: String, val deviceInfo: String?, val expiresAt: Instant) { var attempts = 0 }

internal class Member(val userId: String, var role: String, val joinedAt: Instant) {
    var archived = false
    var muted = false
    var muteUntil: Instant? = null
    var mentionsOnly = false
    var showPreview = true
    var lastReadAt: Instant? = null
    var draft = ""
}

internal class Chat(val id: String, val isGroup: Boolean, var type: String, var name: String?, val createdAt: Instant) {
    var description: String? = null
    var avatarUrl: String? = null
    var saved = false
    val members = LinkedHashMap<String, Member>()
    val messages = ArrayList<Msg>()
    val events = ArrayList<SyncEvent>()
    val channels = ArrayList<VoiceChannel>()
    var sequence = 0L
    fun visible(viewer: String) = messages.filter { !it.deleted && viewer !in it.hiddenFor }
    fun lastActivity(viewer: String): Instant = visible(viewer).lastOrNull()?.createdAt ?: createdAt
}

internal class Msg(
    val id: String, val chatId: String, val senderId: String, var content: String, val createdAt: Instant,
    val replyToId: String?, val clientMessageId: String?, val attachments: List<Map<String, Any?>>,
) {
    var isEdited = false
    var isPinned = false
    var deleted = false
    val hiddenFor = HashSet<String>()
    val reactions = ArrayList<Pair<String, String>>() // emoji to userId
}

/** One entry of a chat's change log, served by GET messages/{chatId}/sync. */
internal class SyncEvent(
    val sequence: Long, val type: String, val messageId: String?, val payload: Any?, val createdAt: Instant,
    val onlyFor: String? = null,
)

internal class VoiceChannel(val id: String, var name: String, val position: Int) { val participants = LinkedHashSet<String>() }
internal class Invite(val token: String, val chatId: String, val createdBy: String, val expiresAt: Instant)
internal class MediaFile(val id: String, val ownerId: String, val name: String, val mimeType: String, val bytes: ByteArray) {
    val url get() = "/api/media/file/$ownerId/$id/$name"
}
internal class StickerPackData(val id: String, val title: String, val ownerId: String?, val stickers: List<Map<String, Any?>>)
internal class Track(val id: String, val ownerId: String, val fields: MutableMap<String, Any?>)

// ---- JSON views ------------------------------------------------------------------------------

internal fun StubServer.userJson(u: Account, viewer: Account?): Map<String, Any?> {
    val blockedMe = viewer != null && viewer.id in u.blocked
    val online = !blockedMe && isOnline(u.id)
    return obj(
        "id" to u.id, "username" to u.username, "displayName" to u.displayName,
        "email" to u.email.takeIf { viewer?.id == u.id },
        "bio" to u.bio, "avatarUrl" to u.avatarUrl, "isOnline" to online,
        "lastSeen" to u.lastSeen?.takeIf { !online && !blockedMe }?.let(::iso),
        "birthday" to u.birthday, "createdAt" to iso(u.createdAt),
        "blockedByMe" to (viewer?.blocked?.contains(u.id) == true), "blockedMe" to blockedMe,
        "profileColor" to u.profileColor, "role" to u.role,
    )
}

internal fun StubServer.messageJson(m: Msg, withReply: Boolean = true): Map<String, Any?> = obj(
    "id" to m.id, "chatId" to m.chatId, "senderId" to m.senderId, "content" to m.content,
    "isEdited" to m.isEdited, "isPinned" to m.isPinned, "replyToId" to m.replyToId,
    "replyTo" to m.replyToId?.let { messages[it] }?.takeIf { withReply && !it.deleted }?.let { messageJson(it, false) },
    "createdAt" to iso(m.createdAt), "attachments" to m.attachments,
    "reactions" to m.reactions.map { (emoji, user) -> obj("emoji" to emoji, "userId" to user) },
    "clientMessageId" to m.clientMessageId,
)

internal fun StubServer.chatJson(c: Chat, viewer: Account): Map<String, Any?> {
    val me = c.members[viewer.id]
    val muteUntil = me?.muteUntil?.takeIf { it.isAfter(now()) }
    return obj(
        "id" to c.id, "isGroup" to c.isGroup, "name" to c.name, "type" to c.type,
        "description" to c.description, "avatarUrl" to c.avatarUrl, "myRole" to (me?.role ?: "member"),
        "members" to c.members.keys.mapNotNull { accounts[it] }.map { userJson(it, viewer) },
        "lastMessage" to c.visible(viewer.id).lastOrNull()?.let { messageJson(it) },
        "reads" to c.members.values.map { obj("userId" to it.userId, "lastReadAt" to it.lastReadAt?.let(::iso)) },
        "archived" to (me?.archived ?: false), "muted" to (me?.muted ?: false), "muteUntil" to muteUntil?.let(::iso),
        "mentionsOnly" to (me?.mentionsOnly ?: false), "showPreview" to (me?.showPreview ?: true),
        "myPerms" to groupPerms(c, viewer),
    )
}

internal fun StubServer.channelJson(ch: VoiceChannel): Map<String, Any?> = obj(
    "id" to ch.id, "name" to ch.name, "type" to "voice", "position" to ch.position,
    "participants" to ch.participants.mapNotNull { accounts[it] }.map {
        obj("userId" to it.id, "username" to it.username, "displayName" to it.displayName, "avatarUrl" to it.avatarUrl) + voiceFlags(ch.id, it.id)
    },
    "canJoin" to true, "canSpeak" to true,
)
