package ru.welvetec.core.data

import java.net.URLDecoder
import java.net.URLEncoder

import kotlinx.serialization.json.Json

import ru.welvetec.core.network.api.MusicTrack

/**
 * Сериализация [SharedMusic] в/из текста сообщения. Текст начинается с префикса `mw:music:`,
 * за ним идёт JSON с percent-кодированием.
 */
object SharedMusicCodec {
    const val PREFIX = "mw:music:"

    /**
     * Null and default fields are left out of the payload. Unknown keys are ignored, so payloads
     * with extra fields still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    fun isShared(content: String): Boolean = content.startsWith(PREFIX)

    fun encode(track: MusicTrack): String {
        val payload = SharedMusic(
            audioUrl = track.fileUrl,
            title = track.title,
            artist = track.artist,
            artworkUrl = track.artworkUrl,
            album = track.album.takeIf(String::isNotBlank),
            duration = track.duration,
            fileName = track.fileName,
        )
        // Percent-encoding leaves no spaces or newlines in the payload, so it stays on the first
        // line of the message.
        return PREFIX + encodeComponent(json.encodeToString(SharedMusic.serializer(), payload))
    }

    fun parse(content: String): SharedMusic? {
        if (!isShared(content)) return null
        // Only the first line is the payload. Anything after a newline is ignored.
        val encoded = content.removePrefix(PREFIX).substringBefore('\n')
        // Bad escapes or invalid JSON give null instead of throwing. An empty audioUrl or title
        // also yields null.
        return runCatching { json.decodeFromString(SharedMusic.serializer(), decodeComponent(encoded)) }
            .getOrNull()
            ?.takeIf { it.audioUrl.isNotEmpty() && it.title.isNotEmpty() }
    }

    /** Percent-кодирование URL-компонента (не форма): пробел кодируется как `%20`, а не `+`. */
    private fun encodeComponent(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Литеральный `+` остаётся символом, а не превращается в пробел при декодировании. */
    private fun decodeComponent(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
}
