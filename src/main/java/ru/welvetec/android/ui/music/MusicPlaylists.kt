/*
 * Stores each account's playlists as one JSON list in private shared preferences, keyed by the
 * owner string, and exposes the signed-in account's list as a flow. Every mutation passes a pure
 * list transform to edit, which runs on the IO dispatcher under a mutex: it checks the session,
 * reads, transforms, validates and commits. A successful commit bumps a counter, which makes the
 * playlists flow read storage again. editPlaylist applies a transform only to the playlist with a
 * matching id.
 */
package ru.welvetec.android.ui.music

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.welvetec.core.data.SessionRepository

@Singleton
class MusicPlaylists @Inject constructor(
    @ApplicationContext context: Context,
    private val session: SessionRepository,
) {
    private val storage = context.getSharedPreferences("music-playlists", Context.MODE_PRIVATE)
    /**
     * The counter value is ignored by readers; each increment only forces the combined flow to
     * emit again after a write.
     */
    private val changes = MutableStateFlow(0L)
    private val writer = Mutex()

    /**
     * A null account gives an empty list, and distinctUntilChanged drops re-reads that decode to
     * an equal list.
     */
    val playlists: Flow<List<MusicPlaylist>> = session.accountId.combine(changes) { account, _ ->
        account?.let(::read).orEmpty()
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    suspend fun create(
        owner: String,
        epoch: Long,
        name: String,
        track: PlaylistTrack? = null,
    ): Boolean = edit(owner, epoch) { playlists ->
        playlists + MusicPlaylist(UUID.randomUUID().toString(), name.trim().take(64), listOfNotNull(track))
    }

    suspend fun rename(owner: String, epoch: Long, id: String, name: String): Boolean =
        editPlaylist(owner, epoch, id) { it.copy(name = name.trim().take(64)) }

    suspend fun delete(owner: String, epoch: Long, id: String): Boolean =
        edit(owner, epoch) { playlists -> playlists.filterNot { it.id == id } }

    suspend fun addTrack(owner: String, epoch: Long, playlistId: String, track: PlaylistTrack): Boolean =
        editPlaylist(owner, epoch, playlistId) { playlist ->
            if (playlist.tracks.any { it.id == track.id }) {
                playlist
            } else {
                playlist.copy(tracks = playlist.tracks + track)
            }
        }

    suspend fun removeTrack(owner: String, epoch: Long, playlistId: String, trackId: String): Boolean =
        editPlaylist(owner, epoch, playlistId) { playlist ->
            playlist.copy(tracks = playlist.tracks.filterNot { it.id == trackId })
        }

    suspend fun removeLibraryTrack(owner: String, epoch: Long, trackId: String): Boolean =
        edit(owner, epoch) { playlists ->
            playlists.map { playlist ->
                playlist.copy(tracks = playlist.tracks.filterNot { it.id == trackId })
            }
        }

    suspend fun moveTrack(owner: String, epoch: Long, playlistId: String, trackId: String, step: Int): Boolean =
        editPlaylist(owner, epoch, playlistId) { playlist ->
            val index = playlist.tracks.indexOfFirst { it.id == trackId }
            // For tracks [a, b, c], moving c with step -1 gives index 2 and target 1; any target
            // outside the indices, such as moving the last track forward, leaves the order
            // unchanged.
            val target = index + step
            if (index < 0 || index >= playlist.tracks.size || target !in playlist.tracks.indices) {
                playlist
            } else {
                val items = playlist.tracks.toMutableList()
                // target is a valid insert position in the shortened list because it is at most
                // size minus one, so [a, b, c] becomes [a, b] and then [a, c, b].
                items.add(target, items.removeAt(index))
                playlist.copy(tracks = items)
            }
        }

    private suspend fun editPlaylist(
        owner: String,
        epoch: Long,
        id: String,
        change: (MusicPlaylist) -> MusicPlaylist,
    ) = edit(owner, epoch) { playlists ->
        playlists.map { if (it.id == id) change(it) else it }
    }

    private suspend fun edit(
        owner: String,
        epoch: Long,
        change: (List<MusicPlaylist>) -> List<MusicPlaylist>,
    ): Boolean = withContext(Dispatchers.IO) {
        writer.withLock {
            // The check runs inside the lock, so it is made against the session at write time.
            if (!session.isCurrent(owner, epoch)) return@withLock false
            val current = read(owner)
            val updated = change(current)
            // An equal result, including one for an unknown playlist id, returns true with no
            // write and no flow emission.
            if (updated == current) return@withLock true
            // The whole list is checked, so a rename to blank rejects the entire edit.
            if (updated.any { it.name.isBlank() }) return@withLock false
            // commit writes synchronously and reports success, which decides both the counter bump
            // and the return value.
            val saved = storage.edit()
                .putString(owner, Json.encodeToString(ListSerializer(MusicPlaylist.serializer()), updated))
                .commit()
            if (saved) changes.update { it + 1 }
            saved
        }
    }

    private fun read(owner: String): List<MusicPlaylist> {
        val value = storage.getString(owner, null) ?: return emptyList()
        // A stored value that fails to decode reads as empty, and the next successful edit
        // overwrites it.
        return runCatching {
            Json.decodeFromString(ListSerializer(MusicPlaylist.serializer()), value)
        }.getOrDefault(emptyList())
    }
}
