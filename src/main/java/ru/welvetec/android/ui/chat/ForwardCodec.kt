/*
 * Wraps content in a forward marker line and unwraps it again, turning a message into one or more
 * forwarded payloads. Both encode and payloads strip existing markers through body before adding
 * exactly one, so forwarding a forward never stacks prefixes.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.core.model.Message

object ForwardCodec {

    const val PREFIX = "mw:fwd:"

    fun encode(content: String): String {
        val body = body(content) ?: content
        return "$PREFIX\n$body"
    }

    fun payloads(message: Message): List<String> {
        val body = body(message.content) ?: message.content
        // A body recognized as media, or a message without attachments, is forwarded whole as a
        // single payload.
        if (MessagePreview.media(body) != null || message.attachments.isEmpty()) return listOf(encode(body))
        val caption = body.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        // Each attachment with a non-blank url becomes its own payload of url plus caption line;
        // if none qualify, the body alone is sent.
        return message.attachments.filter { it.url.isNotBlank() }.map { encode("${it.url}$caption") }
            .ifEmpty { listOf(encode(body)) }
    }

    /** Strips all stacked forward prefixes; returns null if the content carried none. */
    fun body(content: String): String? {
        var value = content
        var matched = false
        // Looping removes stacked markers, so "mw:fwd:\nmw:fwd:\nhi" yields "hi".
        while (value == PREFIX || value.startsWith("$PREFIX\n") || value.startsWith("$PREFIX\r\n")) {
            matched = true
            value = value.removePrefix(PREFIX).removePrefix("\r").removePrefix("\n")
        }
        return value.takeIf { matched }
    }
}
