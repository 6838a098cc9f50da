/*
 * Checks that media file links point at allowed hosts and paths, and links a video URL to its
 * poster image through a "poster" query parameter. Input strings are parsed by mediaReference,
 * checked by canonicalMediaFile, then checked by extension. mediaPosterUrl reads the poster back
 * out, and withMediaPoster writes it in.
 */
package ru.welvetec.core.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object WelveTecEndpoints {
    const val API_BASE = "https://app.example/api/"
    const val ORIGIN = "https://app.example"
    const val SOCKET_URL = "https://app.example/ws"
    const val SOCKET_PATH = "/socket.io"

    /**
     * For example, "/x.png" becomes ORIGIN + "/x.png" and "x.png" gets a slash inserted. Any http
     * or https input is returned unchanged.
     */
    fun absolute(url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("/") -> "$ORIGIN$url"
        else -> "$ORIGIN/$url"
    }

    private val mediaHosts = setOf(
        "app.example",
        "www.app.example",
        "alt.example",
        "www.alt.example"
    )
    private val storageId = Regex("[A-Za-z0-9_-]+")
    private val posterExtensions = setOf("jpg", "jpeg", "png", "webp")
    private val videoExtensions = setOf("mp4", "webm", "mov", "m4v", "ogg", "ogv", "3gp", "mkv")

    /**
     * Needs port 443 and no user info, so an allowed host with another port or with credentials is
     * rejected.
     */
    fun isMediaOrigin(url: HttpUrl): Boolean =
        url.isHttps &&
            url.port == 443 &&
            url.host in mediaHosts &&
            url.username.isEmpty() &&
            url.password.isEmpty()

    // Returns the media file URL on the primary host without query and fragment,
    // or null if the path is not a well-formed media file reference.
    fun canonicalMediaFile(url: HttpUrl): HttpUrl? {
        if (!isMediaOrigin(url)) return null
        val encodedPath = url.encodedPath
        if (!encodedPath.startsWith("/api/media/file/")) return null
        val segments = url.pathSegments
        // The path must be exactly /api/media/file/<id>/<id>/<name>, which is six segments, and
        // both ids may hold only letters, digits, underscore and hyphen.
        if (
            segments.size != 6 ||
            !segments[3].matches(storageId) ||
            !segments[4].matches(storageId)
        ) return null
        val filename = segments.last()
        if (
            filename.isBlank() ||
            filename == "." ||
            filename == ".." ||
            filename.any { it.code < 0x20 || it in "/\\?#" }
        ) return null
        // For example, ids of 8 and 10 characters and a 20-character name give 38, and adding 2
        // gives 40, well under the 1024 limit.
        val fileLength = segments.drop(3).sumOf { it.length }
        if (fileLength + 2 > 1024) return null
        return url.newBuilder()
            .host("app.example")
            .query(null)
            .fragment(null)
            .build()
    }

    /**
     * A path starting with /api/media/file/ is resolved against ORIGIN. Only https absolute
     * strings are parsed, and anything else yields null.
     */
    private fun mediaReference(value: String): HttpUrl? = when {
        value.startsWith("/api/media/file/") ->
            "$ORIGIN$value".toHttpUrlOrNull()
        value.startsWith("https://", ignoreCase = true) -> value.toHttpUrlOrNull()
        else -> null
    }

    /**
     * Returns the parsed URL rather than the canonical one, so its host and query, including any
     * existing poster, are kept.
     */
    private fun videoReference(value: String): HttpUrl? {
        val url = mediaReference(value) ?: return null
        canonicalMediaFile(url) ?: return null
        val extension = url.pathSegments.last().substringAfterLast('.').lowercase()
        return url.takeIf { extension in videoExtensions }
    }

    private fun posterReference(value: String): HttpUrl? {
        val url = canonicalMediaFile(mediaReference(value) ?: return null) ?: return null
        val extension = url.pathSegments.last().substringAfterLast('.').lowercase()
        return url.takeIf { extension in posterExtensions }
    }

    fun mediaPosterUrl(url: String): String? {
        val video = videoReference(url) ?: return null
        val posterValue = video.queryParameter("poster") ?: return null
        val poster = posterReference(posterValue) ?: return null
        return poster.toString()
    }

    fun withMediaPoster(url: String, poster: String?): String {
        val posterUrl = poster?.let(::posterReference) ?: return url
        val video = videoReference(url) ?: return url
        // Only the poster's encoded path is stored, so mediaPosterUrl resolves it against ORIGIN.
        // When the input starts with '/', ORIGIN is stripped so the result stays relative.
        val encodedWithPoster = video.newBuilder()
            .setQueryParameter("poster", posterUrl.encodedPath)
            .build()
            .toString()
        return if (url.startsWith('/')) {
            encodedWithPoster.removePrefix(ORIGIN)
        } else {
            encodedWithPoster
        }
    }
}
