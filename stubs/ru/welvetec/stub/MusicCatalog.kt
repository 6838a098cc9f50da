// The test-side stand-in of the app's server: music beyond the account's own tracks. The external
// catalog the server searches (providers "deezer" and "archive", held here instead of fetched),
// the audio of its tracks and of tracks a test puts into a library (short tones as WAV, generated
// here), and lyrics computed for the track asked (synced LRC lines spread over the track's length,
// and the same lines as plain text).
package ru.welvetec.stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/** One track of an external provider's catalog, with the lines of its lyrics (none: instrumental). */
class CatalogTrack internal constructor(
    val provider: String,
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val seconds: Int,
    val lyrics: List<String>,
) {
    internal val audioPath get() = "/api/music/catalog/$provider/$id/audio.wav"
}

/** The catalog the stub searches; it starts with a few tracks of each provider. */
class MusicCatalog internal constructor() {
    internal val tracks = ArrayList<CatalogTrack>()

    /** While set, the audio of catalog tracks waits (up to 20 s) for it to open: a slow provider. The
     *  whole server waits with it (answers are made under its lock), so open it soon. */
    @Volatile
    var audioGate: CountDownLatch? = null

    init {
        add("deezer", "Morning Light", "Aurora Fields", "First Hours", 40,
            listOf("Morning light on the window", "Coffee steam and quiet streets", "Another day begins"))
        add("deezer", "Night Drive", "Neon Coast", "Highway Lights", 35,
            listOf("Headlights cutting through the dark", "Radio low and the engine hums"))
        add("deezer", "Morning Run", "Pace Makers", "Tempo", 30, listOf("Left foot right foot", "Breathe in breathe out"))
        add("archive", "Morning Raga", "Public Domain Ensemble", "Field Recordings", 45, emptyList())
        add("archive", "Old Time Waltz", "Village Band", "78 rpm", 30, listOf("One two three", "Round the village square"))
    }

    fun add(provider: String, title: String, artist: String, album: String, seconds: Int, lyrics: List<String>): CatalogTrack =
        synchronized(this) {
            CatalogTrack(provider, "${provider.take(2)}${tracks.size + 1001}", title, artist, album, seconds, lyrics).also { tracks += it }
        }

    internal fun search(query: String, provider: String): List<CatalogTrack> = synchronized(this) {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        tracks.filter { track ->
            val text = "${track.title} ${track.artist} ${track.album}".lowercase()
            track.provider == provider && words.isNotEmpty() && words.all { it in text }
        }
    }

    internal fun find(provider: String, id: String) = synchronized(this) { tracks.firstOrNull { it.provider == provider && it.id == id } }
}

internal val PROVIDERS = setOf("deezer", "archive")

/** A mono 16-bit PCM WAV of [seconds] of a sine tone at [hertz] (8 kHz sampling). */
fun toneWav(seconds: Double, hertz: Double = 440.0): ByteArray {
    val rate = 8_000
    val samples = (seconds * rate).roundToInt()
    val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples) data.putShort((sin(2 * PI * hertz * i / rate) * 8_000).toInt().toShort())
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(samples * 2)
    }
    return ByteArrayOutputStream().apply { write(header.array()); write(data.array()) }.toByteArray()
}

/** A tone of its own for each track id, so tracks differ. */
private fun toneFor(id: String, seconds: Double) = toneWav(seconds, 220.0 + abs(id.hashCode() % 660))

/** The lyrics of a track: each line at its own time, spread evenly over [seconds]. */
internal fun lyricsJson(lines: List<String>, seconds: Double, verified: Boolean): Map<String, Any?> {
    if (lines.isEmpty()) return obj("status" to "ok", "source" to "stub", "instrumental" to true, "duration" to seconds)
    val step = seconds / (lines.size + 1)
    val synced = lines.mapIndexed { i, line ->
        val ms = ((i + 0.5) * step * 1000).roundToInt()
        "[%02d:%02d.%02d] %s".format(ms / 60_000, ms / 1000 % 60, ms % 1000 / 10, line)
    }
    return obj(
        "status" to "ok", "source" to "stub", "syncedLyrics" to synced.joinToString("\n"),
        "plainLyrics" to lines.joinToString("\n"), "instrumental" to false, "duration" to seconds,
        "timingVerified" to verified,
    )
}

/** Test-side API: a track of [owner]'s library whose audio is a tone of [seconds], as an upload would make it. */
fun StubServer.addLibraryTrack(owner: Account, title: String, artist: String = "", album: String = "", seconds: Int = 5): String =
    synchronized(lock) {
        val id = newId(now())
        val file = store(owner, Part("file", "$title.wav", "audio/wav", toneFor(id, seconds.toDouble())))
        tracks[id] = Track(id, owner.id, obj(
            "id" to id, "title" to title, "artist" to artist, "album" to album, "fileUrl" to file.url,
            "fileName" to file.name, "fileSize" to file.bytes.size, "mimeType" to file.mimeType,
            "duration" to seconds.toDouble(), "provider" to "welvetec", "createdAt" to iso(now()),
        ))
        id
    }

/** Test-side API: [track] saved into [owner]'s library, as POST music/tracks/external does. */
fun StubServer.saveToLibrary(owner: Account, track: CatalogTrack): String = synchronized(lock) {
    val id = newId(now())
    tracks[id] = Track(id, owner.id, obj(
        "id" to id, "title" to track.title, "artist" to track.artist, "album" to track.album, "fileUrl" to track.audioPath,
        "duration" to track.seconds.toDouble(), "provider" to track.provider, "providerTrackId" to track.id, "createdAt" to iso(now()),
    ))
    id
}

/** Test-side API: a track deleted from its library elsewhere (another device). */
fun StubServer.removeTrack(id: String) {
    synchronized(lock) { tracks.remove(id) }
}

/** The tracks of [owner]'s library, newest last, as the server holds them (id to title). */
fun StubServer.libraryOf(owner: Account): List<Pair<String, String>> = synchronized(lock) {
    tracks.values.filter { it.ownerId == owner.id }.map { it.id to (it.fields["title"] as? String).orEmpty() }
}

internal fun Router.musicRoutes(s: StubServer) {
    get("music/catalog") { c ->
        val query = c.query("q")?.trim().orEmpty()
        if (query.length < 2) fail(400, "Запрос слишком короткий")
        val provider = c.query("provider") ?: "deezer"
        if (provider !in PROVIDERS) fail(400, "Неизвестный источник: $provider")
        val page = (c.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val found = s.catalog.search(query, provider)
        val mine = s.tracks.values.filter { it.ownerId == c.me.id && it.fields["provider"] == provider }
        obj(
            "tracks" to found.drop((page - 1) * 20).take(20).map { t ->
                obj(
                    "id" to t.id, "title" to t.title, "artist" to t.artist, "album" to t.album,
                    "duration" to t.seconds.toDouble(), "artworkUrl" to "", "streamUrl" to t.audioPath,
                    "sourceUrl" to "/api/music/catalog/${t.provider}/${t.id}", "provider" to t.provider,
                    "fileName" to "${t.title}.wav", "trackId" to mine.firstOrNull { it.fields["providerTrackId"] == t.id }?.id,
                )
            },
            "page" to page, "total" to found.size,
        )
    }
    // A provider's audio is public, as a preview URL of a real provider is.
    get("music/catalog/{provider}/{id}/audio.wav", public = true) { c ->
        val track = s.catalog.find(c.param("provider"), c.param("id")) ?: fail(404, "Трек не найден")
        s.catalog.audioGate?.await(20, TimeUnit.SECONDS)
        RawReply(200, "audio/wav", toneFor(track.id, track.seconds.toDouble()))
    }
    // The lyrics of the catalog track or library track with this title and artist; the duration
    // asked is checked against the track's own length.
    get("music/lyrics") { c ->
        val title = c.query("title")?.trim().orEmpty()
        val artist = c.query("artist")?.trim().orEmpty()
        val asked = c.query("duration")?.toDoubleOrNull()
        if (title.isEmpty()) fail(400, "Поле title обязательно")
        val fromCatalog = s.catalog.tracks.firstOrNull { it.title.equals(title, true) && it.artist.equals(artist, true) }
        if (fromCatalog != null) {
            val seconds = fromCatalog.seconds.toDouble()
            return@get lyricsJson(fromCatalog.lyrics, seconds, asked != null && abs(asked - seconds) <= 2)
        }
        val own = s.tracks.values.firstOrNull {
            it.ownerId == c.me.id && (it.fields["title"] as? String).equals(title, true) && (it.fields["artist"] as? String).orEmpty().equals(artist, true)
        } ?: return@get obj("status" to "not_found")
        // A track of the library has no known lyrics: its title, sung once per word.
        val seconds = (own.fields["duration"] as? Number)?.toDouble() ?: asked ?: fail(400, "Поле duration обязательно")
        lyricsJson(title.split(Regex("\\s+")).map { "$it, $it" }, seconds, asked != null && abs(asked - seconds) <= 2)
    }
}
