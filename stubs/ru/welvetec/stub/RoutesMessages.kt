// The test-side stand-in of the app's server: messages/* (MessagesApi: history, sync log, pins,
// search, media, edit, delete, reactions, drafts; plus a REST send) and the searches of DiscoveryApi.
package ru.welvetec.stub

import java.net.URI
import java.time.Instant

private val mediaLine = Regex("^(https://[^/\\s]+)?/api/media/file/\\S+")

/** Attachments sent with message:send or the REST send, in the app's Attachment shape. */
internal fun attachmentsOf(value: Any?): List<Map<String, Any?>> = (value as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { a ->
    obj("id" to (a["id"] ?: "").toString(), "fileUrl" to (a["fileUrl"] ?: a["url"]) as? String,
        "fileType" to (a["fileType"] ?: a["type"]) as? String, "fileName" to (a["fileName"] ?: a["name"]) as? String,
        "mimeType" to a["mimeType"] as? String, "fileSize" to (a["fileSize"] ?: a["size"]) as? Number)
}

internal fun Router.messageRoutes(s: StubServer) {
    fun limit(c: Call, default: Int, max: Int) = (c.query("limit")?.toIntOrNull() ?: default).coerceIn(1, max)

    get("messages/drafts/{chatId}") { c -> obj("content" to s.chatOf(c.me, c.param("chatId")).members.getValue(c.me.id).draft) }
    post("messages/drafts/{chatId}") { c ->
        s.chatOf(c.me, c.param("chatId")).members.getValue(c.me.id).draft = c.optStr("content") ?: fail(400, "Поле content обязательно")
        obj("ok" to true)
    }
    get("messages/search/global") { c ->
        val q = c.query("q")?.trim().orEmpty()
        if (q.isEmpty()) return@get emptyList<Any>()
        s.chats.values.filter { c.me.id in it.members }.flatMap { it.visible(c.me.id) }
            .filter { it.content.contains(q, ignoreCase = true) }.sortedByDescending { it.createdAt }.take(50)
            .map { obj("chatId" to it.chatId, "message" to s.messageJson(it)) }
    }
    get("link-preview") { c ->
        val url = c.query("url")?.trim().orEmpty()
        val uri = runCatching { URI(url) }.getOrNull()?.takeIf { it.scheme in setOf("http", "https") && it.host != null }
            ?: fail(400, "Неверная ссылка")
        // The stub has no internet to fetch the page: what the URL itself tells, and what a page a
        // test published tells about itself (WebPages.kt).
        obj("url" to url, "siteName" to uri.host.removePrefix("www.")) + s.pageMeta(url)
    }

    // History: the newest [limit] visible messages older than `before` (a message id or an
    // ISO-8601 instant), oldest first.
    get("messages/{chatId}") { c ->
        val all = s.chatOf(c.me, c.param("chatId")).visible(c.me.id)
        val before = c.query("before")?.takeIf { it.isNotBlank() }
        val older = when {
            before == null -> all
            s.messages[before]?.chatId == c.param("chatId") -> all.filter { it.id < before }
            else -> {
                val at = runCatching { Instant.parse(before) }.getOrElse { fail(400, "before: id сообщения или ISO-8601") }
                all.filter { it.createdAt.isBefore(at) }
            }
        }
        older.takeLast(limit(c, 50, 200)).map { s.messageJson(it) }
    }
    post("messages/{chatId}") { c ->
        val msg = s.postMessage(c.me, c.param("chatId"), c.optStr("content").orEmpty(), c.optStr("clientMessageId"),
            c.optStr("replyToId"), attachmentsOf(c.body["attachments"]))
        Reply(201, s.messageJson(msg))
    }
    // The change log after `afterSequence`: message:new/updated/pinned (payload: the Message),
    // message:deleted ({id, messageId, chatId}) and reaction:updated ({messageId, chatId, reactions}).
    get("messages/{chatId}/sync") { c ->
        val chat = s.chatOf(c.me, c.param("chatId"))
        val after = (c.query("afterSequence") ?: c.query("since") ?: "0").toLongOrNull() ?: fail(400, "afterSequence: число")
        val pending = chat.events.filter { it.sequence > after }
        val page = pending.take(limit(c, 500, 1000))
        obj(
            "events" to page.filter { it.onlyFor == null || it.onlyFor == c.me.id }.map {
                obj("sequence" to it.sequence.toString(), "type" to it.type, "messageId" to it.messageId,
                    "payload" to it.payload, "createdAt" to iso(it.createdAt))
            },
            "cursor" to (page.lastOrNull()?.sequence ?: minOf(after, chat.sequence)).toString(),
            "hasMore" to (pending.size > page.size),
        )
    }
    get("messages/{chatId}/pinned") { c ->
        s.chatOf(c.me, c.param("chatId")).visible(c.me.id).filter { it.isPinned }.map { s.messageJson(it) }
    }
    get("messages/{chatId}/search") { c ->
        val q = c.query("q")?.trim().orEmpty()
        if (q.isEmpty()) return@get emptyList<Any>()
        s.chatOf(c.me, c.param("chatId")).visible(c.me.id).filter { it.content.contains(q, ignoreCase = true) }.map { s.messageJson(it) }
    }
    get("messages/{chatId}/media") { c ->
        s.chatOf(c.me, c.param("chatId")).visible(c.me.id)
            .filter { it.attachments.isNotEmpty() || mediaLine.containsMatchIn(it.content.lineSequence().first()) }
            .takeLast(limit(c, 300, 1000)).map { s.messageJson(it) }
    }
    get("messages/{chatId}/around/{messageId}") { c ->
        val all = s.chatOf(c.me, c.param("chatId")).visible(c.me.id)
        val index = all.indexOfFirst { it.id == c.param("messageId") }.takeIf { it >= 0 } ?: fail(404, "Сообщение не найдено")
        all.subList(maxOf(0, index - 25), minOf(all.size, index + 26)).map { s.messageJson(it) }
    }
    patch("messages/{messageId}") { c ->
        s.messageJson(s.editMessage(c.me, c.param("messageId"), c.optStr("newContent") ?: c.str("content")))
    }
    delete("messages/{messageId}") { c -> s.deleteMessage(c.me, c.param("messageId")) }
    post("messages/{messageId}/reactions") { c -> s.react(c.me, c.param("messageId"), c.str("emoji"), add = true) }
    delete("messages/{messageId}/reactions/{emoji}") { c -> s.react(c.me, c.param("messageId"), c.param("emoji"), add = false) }
    post("messages/{messageId}/pin") { c -> s.messageJson(s.pinMessage(c.me, c.param("messageId"), true)) }
    delete("messages/{messageId}/pin") { c -> s.messageJson(s.pinMessage(c.me, c.param("messageId"), false)) }
}
