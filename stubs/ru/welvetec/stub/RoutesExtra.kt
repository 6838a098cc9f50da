// The test-side stand-in of the app's server: media/* (MediaApi uploads and the private file
// download), stickers/* (StickersApi), music/tracks* (MusicApi, MusicPlaybackApi's stream; the catalog
// and lyrics are in MusicCatalog.kt) and turn/credentials.
package ru.welvetec.stub

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private fun safeName(name: String?): String =
    name?.substringAfterLast('/')?.replace(Regex("[^A-Za-z0-9._-]"), "_")?.trim('.')?.takeIf { it.isNotEmpty() }?.take(200) ?: "file"

internal fun StubServer.store(owner: Account, part: Part): MediaFile {
    val file = MediaFile(newId(now()), owner.id, safeName(part.fileName), part.contentType ?: "application/octet-stream", part.bytes)
    media[file.id] = file
    return file
}

internal fun Router.extraRoutes(s: StubServer) {
    post("media/upload") { c ->
        val part = c.parts.firstOrNull { it.name == "file" && it.fileName != null } ?: fail(400, "Нет файла (часть file)")
        if (part.bytes.isEmpty()) fail(400, "Пустой файл")
        val file = s.store(c.me, part)
        obj("url" to file.url, "id" to file.id, "fileName" to file.name, "mimeType" to file.mimeType, "size" to file.bytes.size)
    }
    // /api/media/file/<owner>/<id>/<name>?mw-private=1 with a Bearer token; Range requests work.
    get("media/file/{owner}/{id}/{name}") { c ->
        if (c.query("mw-private") != "1") fail(403, "Нужен параметр mw-private=1")
        val file = s.media[c.param("id")]?.takeIf { it.ownerId == c.param("owner") && it.name == c.param("name") }
            ?: fail(404, "Файл не найден")
        s.noteDownload(c.me, file.url, c.header("Range"))
        val range = c.header("Range")?.let { Regex("^bytes=(\\d*)-(\\d*)$").find(it.trim()) }
        val size = file.bytes.size
        if (range == null) return@get RawReply(200, file.mimeType, file.bytes, mapOf("Accept-Ranges" to "bytes"))
        val (from, to) = range.destructured
        val start = if (from.isEmpty()) maxOf(0, size - (to.toIntOrNull() ?: 0)) else from.toInt()
        val end = if (from.isEmpty() || to.isEmpty()) size - 1 else minOf(to.toInt(), size - 1)
        if (start >= size || start > end) {
            return@get RawReply(416, "text/plain", ByteArray(0), mapOf("Content-Range" to "bytes */$size"))
        }
        RawReply(206, file.mimeType, file.bytes.copyOfRange(start, end + 1),
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/$size"))
    }

    fun packJson(pack: StickerPackData, me: Account) = obj(
        "id" to pack.id, "title" to pack.title, "installed" to (pack.id in me.installedPacks),
        "mine" to (pack.ownerId == me.id), "stickers" to pack.stickers,
    )
    get("stickers/my") { c ->
        val packs = s.stickerPacks.values.filter { it.id in c.me.installedPacks || it.ownerId == c.me.id }
        obj("packs" to packs.map { packJson(it, c.me) }, "favorites" to emptyList<Any>())
    }
    get("stickers/store") { c -> obj("packs" to s.stickerPacks.values.map { packJson(it, c.me) }, "favorites" to emptyList<Any>()) }
    post("stickers/packs/{id}/install") { c ->
        val pack = s.stickerPacks[c.param("id")] ?: fail(404, "Набор не найден")
        val added = c.me.installedPacks.add(pack.id)
        obj("ok" to true, "installed" to true, "already" to !added, "packId" to pack.id)
    }

    get("music/tracks") { c -> s.tracks.values.filter { it.ownerId == c.me.id }.map { it.fields } }
    post("music/tracks/upload") { c ->
        val parts = c.parts.associateBy { it.name }
        val audio = parts["file"]?.takeIf { it.fileName != null && it.bytes.isNotEmpty() } ?: fail(400, "Нет файла (часть file)")
        val hash = parts["contentHash"]?.text?.trim()?.takeIf { it.isNotEmpty() }
        s.tracks.values.firstOrNull { it.ownerId == c.me.id && hash != null && it.fields["contentHash"] == hash }?.let { return@post it.fields }
        val file = s.store(c.me, audio)
        val id = newId(s.now())
        val fields = obj(
            "id" to id, "title" to (parts["title"]?.text ?: file.name), "artist" to parts["artist"]?.text.orEmpty(),
            "album" to parts["album"]?.text.orEmpty(), "fileUrl" to file.url, "fileName" to file.name,
            "fileSize" to file.bytes.size, "mimeType" to file.mimeType,
            "artworkUrl" to parts["artwork"]?.takeIf { it.bytes.isNotEmpty() }?.let { s.store(c.me, it).url },
            "contentHash" to hash, "duration" to parts["duration"]?.text?.toDoubleOrNull(), "provider" to "welvetec",
            "createdAt" to iso(s.now()),
        )
        s.tracks[id] = Track(id, c.me.id, fields)
        Reply(201, fields)
    }
    post("music/tracks/external") { c ->
        // The same provider's track saved again is the library's copy, not a second one.
        s.tracks.values.firstOrNull { it.ownerId == c.me.id && it.fields["provider"] == c.str("provider") && it.fields["providerTrackId"] == c.str("id") }
            ?.let { return@post it.fields }
        val id = newId(s.now())
        val fields = obj(
            "id" to id, "title" to c.str("title"), "artist" to c.optStr("artist").orEmpty(), "album" to c.optStr("album").orEmpty(),
            "fileUrl" to c.str("streamUrl"), "artworkUrl" to c.optStr("artworkUrl"), "duration" to c.body["duration"] as? Number,
            "provider" to c.str("provider"), "providerTrackId" to c.str("id"), "createdAt" to iso(s.now()),
        )
        s.tracks[id] = Track(id, c.me.id, fields)
        Reply(201, fields)
    }
    delete("music/tracks/{id}") { c ->
        s.tracks[c.param("id")]?.takeIf { it.ownerId == c.me.id } ?: fail(404, "Трек не найден")
        s.tracks.remove(c.param("id"))
        obj("ok" to true)
    }
    get("music/tracks/{id}/stream") { c ->
        val track = s.tracks[c.param("id")] ?: fail(404, "Трек не найден")
        obj("url" to track.fields["fileUrl"], "provider" to track.fields["provider"], "refreshed" to false)
    }

    // Time-limited TURN credentials in the usual REST-API form, for a TURN server on this machine
    // (none listens there: the WebRTC stand-in never contacts it).
    get("turn/credentials") { c ->
        val expires = s.now().epochSecond + 3600
        val username = "$expires:${c.me.id}"
        // In the common TURN REST-API scheme, the credential is a Base64 HMAC-SHA1 of the
        // "expiry:user" username, keyed with a secret the TURN server also holds; here the key is
        // the caller's own account id.
        val key = SecretKeySpec(c.me.id.toByteArray(), "HmacSHA1")
        val credential = Base64.getEncoder().encodeToString(Mac.getInstance("HmacSHA1").apply { init(key) }.doFinal(username.toByteArray()))
        obj("username" to username, "credential" to credential, "urls" to listOf("turn:${s.host}:3478?transport=udp", "turn:${s.host}:3478?transport=tcp"), "expiresAt" to expires * 1000, "ttl" to 3600)
    }
}
