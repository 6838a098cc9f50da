/*
 * Keeps the signed-in account's music library in memory and calls the music, media and playback
 * APIs on that account's behalf. Before each network call it records the current account id and
 * session generation, and it runs the request through withAccount. After the call it checks
 * session.isCurrent again, so a result that arrives after an account switch is either dropped or
 * turned into an error. Sync, save, delete and upload go through musicResult and return false or
 * null on failure, while streamUrl, lyrics and search let exceptions reach the caller.
 */
package ru.welvetec.core.data

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.MediaApi
import ru.welvetec.core.network.api.MusicApi
import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.api.MusicExternalRequest
import ru.welvetec.core.network.api.MusicLyricsResult
import ru.welvetec.core.network.api.MusicPlaybackApi
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.auth.withAccount

@Singleton
class MusicRepository @Inject constructor(
    private val musicApi: MusicApi,
    private val mediaApi: MediaApi,
    private val messages: MessageRepository,
    private val session: SessionRepository,
    private val playbackApi: MusicPlaybackApi,
) {
    /**
     * Every update assigns a new list rather than changing the old one, so collectors of library
     * see each change.
     */
    private val _library = MutableStateFlow<List<MusicTrack>>(emptyList())
    val library: StateFlow<List<MusicTrack>> = _library.asStateFlow()

    init {
        // Track lists are owned by the signed-in account; clear them when the account changes.
        session.onAccountChanged {
            _library.value = emptyList()
        }
    }

    suspend fun streamUrl(accountId: String, trackId: String): String {
        val generation = session.generation
        // The first check rejects a caller-supplied accountId that is not the current account
        // before any request is sent.
        check(session.isCurrent(accountId, generation)) { "Account changed" }
        val url = withAccount(accountId, generation) { playbackApi.stream(trackId).url }
        check(session.isCurrent(accountId, generation)) { "Account changed" }
        val absolute = WelveTecEndpoints.absolute(url)
        // The resolved URL feeds a media player, so only http(s) URLs are accepted.
        require(absolute.startsWith("https://") || absolute.startsWith("http://")) { "Invalid audio URL" }
        return absolute
    }

    suspend fun lyrics(
        track: MusicTrack,
        measuredDurationSeconds: Double,
    ): MusicLyricsResult {
        // Lyrics always use the current account, and an IllegalStateException is thrown when
        // nobody is signed in.
        val owner = session.accountId.value ?: error("No account")
        val generation = session.generation
        // The check after the request throws instead of handing one account's result to another.
        return withAccount(owner, generation) {
            playbackApi.lyrics(
                track.title,
                track.artist,
                track.album,
                measuredDurationSeconds,
            )
        }.also { check(session.isCurrent(owner, generation)) { "Account changed" } }
    }

    suspend fun sync(): Boolean {
        // Returns false when signed out, on a stale generation or on any failure, and in each of
        // these cases the library is left unchanged.
        val owner = session.accountId.value ?: return false
        val generation = session.generation
        return musicResult {
            val tracks = withAccount(owner, generation) { musicApi.tracks() }
            if (!session.isCurrent(owner, generation)) return@musicResult false
            _library.value = tracks
            true
        }.getOrDefault(false)
    }
    suspend fun search(query: String, provider: String = PROVIDER_DEEZER): List<MusicCatalogTrack> {
        val cleanQuery = query.trim()
        // The length test applies to the trimmed query, so " a " becomes "a" and returns an empty
        // list without a request.
        if (cleanQuery.length < 2) return emptyList()
        val owner = session.accountId.value ?: return emptyList()
        val generation = session.generation
        val results = withAccount(owner, generation) {
            // Only the first page of the given provider is requested.
            musicApi.catalog(cleanQuery, 1, provider).tracks
        }
        // Unlike sync, a stale search throws rather than returning an empty list.
        check(session.isCurrent(owner, generation)) { "Account changed" }
        return results
    }
    suspend fun save(track: MusicCatalogTrack): MusicTrack? {
        val owner = session.accountId.value ?: return null
        val generation = session.generation
        return musicResult {
            val saved = withAccount(owner, generation) {
                musicApi.addExternal(
                    MusicExternalRequest(
                        track.id,
                        track.title,
                        track.artist,
                        track.album,
                        track.duration,
                        track.artworkUrl,
                        track.streamUrl,
                        track.sourceUrl,
                        track.provider,
                    )
                )
            }
            // The account may have changed while the request was in flight.
            if (!session.isCurrent(owner, generation)) return@musicResult null
            // The saved track moves to the front and replaces any entry with the same id: [A, B,
            // C] with a saved B' becomes [B', A, C].
            _library.value = listOf(saved) + _library.value.filterNot { it.id == saved.id }
            saved
        }.getOrNull()
    }
    suspend fun delete(trackId: String): Boolean {
        val owner = session.accountId.value ?: return false
        val generation = session.generation
        return musicResult {
            withAccount(owner, generation) { musicApi.delete(trackId) }
            if (!session.isCurrent(owner, generation)) return@musicResult false
            // The local entry is removed only after the delete call returns without throwing.
            _library.value = _library.value.filterNot { it.id == trackId }
            true
        }.getOrDefault(false)
    }
    suspend fun upload(
        file: File,
        mimeType: String?,
        title: String,
        artist: String,
        album: String,
        durationSeconds: Double?,
        artwork: File? = null,
    ): MusicTrack? {
        val owner = session.accountId.value ?: return null
        val generation = session.generation
        return musicResult {
            val audioPart = MultipartBody.Part.createFormData(
                "file",
                file.name,
                file.asRequestBody((mimeType ?: "audio/mpeg").toMediaTypeOrNull()),
            )
            // Any artwork file is sent under the name cover.jpg with an image/jpeg type.
            val artworkPart = artwork?.let {
                MultipartBody.Part.createFormData(
                    "artwork",
                    "cover.jpg",
                    it.asRequestBody("image/jpeg".toMediaTypeOrNull()),
                )
            }
            val metadata = buildMap {
                put("title", title.text())
                put("artist", artist.text())
                put("album", album.text())
                // When durationSeconds is null the duration field is left out, and otherwise the
                // Double's text is sent, for example 215.0 gives "215.0".
                durationSeconds?.let { put("duration", it.toString().text()) }
                // The whole file is read to hash it before the upload request starts.
                put("contentHash", sha256(file).text())
            }
            val saved = withAccount(owner, generation) {
                mediaApi.uploadTrack(audioPart, metadata, artworkPart)
            }
            if (!session.isCurrent(owner, generation)) return@musicResult null
            _library.value = listOf(saved) + _library.value.filterNot { it.id == saved.id }
            saved
        }.getOrNull()
    }

    /**
     * Unlike the other calls, share does no account or generation check and lets failures from
     * messages.send propagate.
     */
    suspend fun share(chatId: String, senderId: String, track: MusicTrack): String =
        messages.send(chatId, senderId, SharedMusicCodec.encode(track))

    /**
     * Cancellation is rethrown so coroutine cancellation still works, and any other Exception
     * becomes a failed Result.
     */
    private suspend fun <T> musicResult(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        Result.failure(failure)
    }

    private fun String.text(): RequestBody = toRequestBody(TEXT)

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // read returns -1 at end of stream, and the loop stops on that value.
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PROVIDER_DEEZER = "deezer"
        const val PROVIDER_ARCHIVE = "archive"
        /**
         * Media type for every metadata part created by text().
         */
        private val TEXT = "text/plain; charset=utf-8".toMediaTypeOrNull()
    }
}
