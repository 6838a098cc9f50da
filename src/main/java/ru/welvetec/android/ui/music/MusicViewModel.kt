/*
 * Drives the music screen. It merges the repository library, the controller's playback state, the
 * playlists, the sleep-timer deadline and screen-local controls into one state flow. It also
 * forwards user actions to the playback controller, the repository and the playlists. Screen-only
 * fields are written to local, and a collector started in init folds local with the other sources
 * into _state, so reads of state after a write to local may still show the older value. Actions
 * that reach the server first capture the session's account id and generation and hand them to the
 * worker, so results can be matched against the current session, as fetchLyrics does.
 */
package ru.welvetec.android.ui.music

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welvetec.core.data.MusicRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.api.MusicLyricsResult
import ru.welvetec.core.network.api.MusicTrack

/**
 * Built by Hilt with the application context, so no activity context is held past a configuration
 * change.
 */
@HiltViewModel
class MusicViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val repository: MusicRepository,
    internal val controller: MusicController,
    internal val session: SessionRepository,
    internal val playlists: MusicPlaylists,
    private val sleepTimer: MusicSleepTimer
) : ViewModel() {
    /**
     * Holds only the fields the screen owns (query, flags, messages, lyrics, download progress);
     * its library, playback, playlists and sleepDeadline are overwritten by the combine in init.
     */
    internal val local = MutableStateFlow(MusicUiState())
    /**
     * Written only by the combine collector in init; everything else reads the merged result
     * through state.
     */
    internal val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    /**
     * Lets refresh ignore taps while a refresh is still running.
     */
    private var refreshJob: Job? = null
    internal var searchJob: Job? = null
    internal var ticker: Job? = null
    internal var uploadJob: Job? = null
    /**
     * Running downloads keyed by track id; an entry is removed when its job completes or is
     * cancelled, so the map never holds a finished job.
     */
    private val downloadJobs = mutableMapOf<String, Job>()

    init {
        // Connected before the collectors below start, so the controller state they read comes
        // from a connected controller.
        controller.connect()
        viewModelScope.launch {
            // The sleep deadline is passed on as is; the sleep sheet counts it down.
            combine(
                repository.library,
                controller.state,
                local,
                playlists.playlists,
                sleepTimer.deadline
            ) { library, playback, controls, lists, timer ->
                controls.copy(
                    library = library,
                    playback = playback,
                    playlists = lists,
                    sleepDeadline = timer
                )
            }.collect { _state.value = it }
        }
        // collectLatest cancels the handling of the previous account when the account changes, so
        // work for a signed-out account stops before the new one is handled.
        viewModelScope.launch {
            session.accountId.collectLatest { account ->
                MusicAccountHandler(this@MusicViewModel)(account)
                // Offline copies kept on the device are marked once the library is known.
                if (account != null) markOfflineTracks(account)
            }
        }
        // While playing, the position is refreshed every 100 ms.
        viewModelScope.launch { controller.state.collect(MusicPlaybackCollector(this@MusicViewModel)) }
        // Keyed on the pair of track and duration: distinctUntilChanged skips position ticks, and
        // collectLatest cancels an in-flight fetch once either part changes.
        viewModelScope.launch {
            state.map { it.nowPlaying to it.playback.durationMs }
                .distinctUntilChanged()
                .collectLatest { (track, durationMs) ->
                    if (track == null || durationMs <= 0) {
                        // A duration of 0 or less means the player has not measured the track yet,
                        // so nothing is fetched until a positive duration arrives with the same
                        // track.
                        local.update { it.copy(lyricsLoading = false) }
                        return@collectLatest
                    }
                    local.value = local.value.copy(lyricsLoading = true)
                    // The finally clears the flag even when this fetch is cancelled by a newer
                    // track or its result is dropped as stale, which fetchLyrics itself does not
                    // do.
                    try {
                        fetchLyrics(track, durationMs)
                    } finally {
                        local.update { it.copy(lyricsLoading = false) }
                    }
                }
        }
        // Surfaces player errors as the screen message; blank errors are ignored, and an error
        // equal to the shown message is not written again.
        viewModelScope.launch {
            controller.state.collect { playback ->
                playback.error
                    .orEmpty()
                    .trim()
                    .takeIf { it.isNotEmpty() }
                    ?.let { error ->
                        if (error != local.value.message) {
                            local.value = local.value.copy(message = error)
                        }
                    }
            }
        }
    }

    fun next() { controller.next() }

    /**
     * Takes the duration in milliseconds and sends seconds, so 215_000 ms becomes 215.0; the
     * account and generation are read before the call so the result can be matched afterwards.
     */
    internal suspend fun fetchLyrics(track: MusicTrack, measuredMs: Long) {
        // Signed out means no lookup at all and lyricsLoading is left to the caller's finally.
        val account = session.selfId ?: return
        val generation = session.generation
        try {
            val lyrics = repository.lyrics(track, measuredMs / 1_000.0)
            // Stops here if the collector moved on while the request was in flight, so a cancelled
            // fetch never writes lyrics.
            coroutineContext.ensureActive()
            // The result is kept only if the session, the playing track id and its measured
            // duration are all unchanged since the request began.
            if (isCurrentLyricsRequest(account, generation, track, measuredMs)) {
                local.value = local.value.copy(lyrics = lyrics, lyricsLoading = false)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            if (isCurrentLyricsRequest(account, generation, track, measuredMs)) {
                // Any other failure shows the unavailable status instead of leaving old lyrics,
                // again only while the request is still current.
                local.value = local.value.copy(lyrics = MusicLyricsResult(status = "unavailable"), lyricsLoading = false)
            }
        }
    }

    /**
     * Comparing the duration as well as the id drops a result fetched while the same track
     * reported a different length.
     */
    private fun isCurrentLyricsRequest(account: String, generation: Long, track: MusicTrack, measuredMs: Long): Boolean =
        session.isCurrent(account, generation) && state.value.nowPlaying?.id == track.id && state.value.playback.durationMs == measuredMs

    fun retryLyrics() {
        // The track and duration come from one snapshot, so the retry asks for the same pair the
        // screen showed.
        val snapshot = state.value
        val track = snapshot.nowPlaying ?: return
        // A fetch already running wins; tapping retry again does nothing until it ends.
        if (local.value.lyricsLoading) return
        local.value = local.value.copy(lyricsLoading = true)
        viewModelScope.launch {
            try {
                fetchLyrics(track, snapshot.playback.durationMs)
            } finally {
                local.update { it.copy(lyricsLoading = false) }
            }
        }
    }

    fun previous() { controller.previous() }

    fun refresh() {
        // A refresh still in flight absorbs repeated calls; the flag below is set before launch so
        // the screen shows it at once.
        if (refreshJob?.isActive == true) return
        val account = session.selfId ?: return
        val generation = session.generation
        local.value = local.value.copy(refreshing = true)
        refreshJob = viewModelScope.launch { refresh(account, generation) }
    }

    /**
     * Clears both the text message and the resource message, whichever was set.
     */
    fun dismissMessage() { local.value = local.value.copy(message = null, messageRes = null) }

    /**
     * Metadata read from an uploaded file; empty strings and a null duration stand for tags the
     * file lacks or that could not be read.
     */
    internal data class Tags(
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val durationSeconds: Double? = null
    )

    fun upload(uri: Uri) {
        /**
         * One upload at a time; the flag is set before launch so a second pick is rejected at
         * once.
         */
        if (local.value.uploading) return
        val account = session.selfId ?: return
        val generation = session.generation
        local.value = local.value.copy(uploading = true, message = null)
        // The file is staged, tagged and uploaded by upload(account, generation, uri), which also
        // removes the staged copy on success, failure and cancellation alike.
        uploadJob = viewModelScope.launch { upload(account, generation, uri) }
    }

    internal fun displayName(uri: Uri): String? =
        runCatching {
            // A null projection asks for all columns; a provider without a display-name column
            // gives index -1 and so null, and any thrown error also gives null.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        }.getOrNull()

    internal fun tags(file: File): Tags = runCatching {
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(file.absolutePath)
            Tags(
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).orEmpty(),
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty(),
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM).orEmpty(),
                durationSeconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { it / 1_000.0 }
            )
        }
    }.getOrDefault(Tags())

    fun onQueryChange(value: String) {
        // Cancelled first, before the account check, so a stale search stops even when no search
        // will follow.
        searchJob?.cancel()
        val account = session.selfId ?: return
        val generation = session.generation
        // Captured now, so a search keeps the provider it was started with even if the provider
        // changes later.
        val provider = local.value.provider
        // The untrimmed value stays in query for the text field, while only the trimmed text
        // decides and drives the search.
        val trimmed = value.trim()
        local.value = local.value.copy(
            catalog = emptyList(),
            query = value,
            searching = trimmed.length >= 2,
            searchFailed = false,
            message = null
        )
        if (trimmed.length < 2) return
        // A newer query cancels this job, so a superseded search never writes its results.
        searchJob = viewModelScope.launch { onQueryChange(account, generation, trimmed, provider) }
    }

    fun onProviderChange(provider: String) {
        // Set before rerunning the query, so onQueryChange reads the new provider.
        local.value = local.value.copy(provider = provider)
        onQueryChange(local.value.query)
    }

    fun save(track: MusicCatalogTrack) {
        // Only one catalog save runs at a time; busyTrackId marks the row that is saving.
        if (local.value.busyTrackId != null) return
        val account = session.selfId ?: return
        val generation = session.generation
        local.value = local.value.copy(busyTrackId = track.id, message = null)
        viewModelScope.launch { saveTrackBlock(account, generation, track) }
    }

    /** Saves a catalog track into the account's library. */
    fun uploadCatalogTrack(track: MusicCatalogTrack) = save(track)

    fun delete(trackId: String) {
        val account = session.selfId ?: return
        val generation = session.generation
        // Unlike save, deletes are not serialized, so several can run at once.
        viewModelScope.launch { deleteTrack(account, generation, trackId) }
    }

    fun play(track: MusicTrack) {
        val queue = _state.value.library
        // The whole library is the queue; the index is clamped to 0 when the id is not found.
        val index = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        // Does nothing when signed out; tapping the loaded track toggles pause instead of
        // restarting it.
        if (session.accountId.value != null) if (state.value.playback.trackId == track.id) controller.toggle() else controller.play(queue.map(::toPlayable), index)
    }

    /** Plays [track] with [queue], the list it was picked from, as the play queue. */
    fun playTrack(track: MusicTrack, queue: List<MusicTrack>) {
        if (session.accountId.value == null) return
        // Tapping the track already loaded toggles pause, as in play.
        if (state.value.playback.trackId == track.id) return controller.toggle()
        // Matched by id, so a copy of the track with other metadata in the queue still counts.
        val start = queue.indexOfFirst { it.id == track.id }
        // A track missing from the queue plays on its own.
        if (start < 0) controller.play(listOf(toPlayable(track)), 0) else controller.play(queue.map(::toPlayable), start)
    }

    /**
     * Plays a catalog hit straight from its stream URL, with the playable hits of the current search
     * as the queue. Catalog playback ids are "catalog:" followed by the hit's key.
     */
    fun playCatalogTrack(track: MusicCatalogTrack) {
        if (session.accountId.value == null) return
        // Catalog playback ids carry the prefix, so they are compared through catalogId rather
        // than the hit's own id.
        if (state.value.playback.trackId == catalogId(track)) return controller.toggle()
        // A hit without a stream URL has nothing to play.
        if (track.streamUrl.isBlank()) return
        // Hits without a stream URL are left out; if none remain, as after a new query cleared the
        // results, the tapped hit plays alone.
        val queue = state.value.catalog.filter { it.streamUrl.isNotBlank() }.ifEmpty { listOf(track) }
        // Looked up by key in the filtered queue; a hit missing from it starts at the first entry.
        val start = queue.indexOfFirst { it.key == track.key }.coerceAtLeast(0)
        controller.play(queue.map { hit ->
            PlayableTrack(
                id = catalogId(hit),
                uri = WelveTecEndpoints.absolute(hit.streamUrl),
                title = hit.title,
                artist = hit.artist,
                album = hit.album,
                artworkUri = hit.artworkUrl.takeIf { it.isNotBlank() }?.let(WelveTecEndpoints::absolute),
            )
        }, start)
    }

    private fun catalogId(track: MusicCatalogTrack) = "catalog:${track.key}"

    /**
     * Keeps the track's audio on the device; it then plays from there. Progress goes into
     * state.downloads under the track id, and 1 marks a kept copy.
     */
    fun downloadTrack(track: MusicTrack) {
        val account = session.selfId ?: return
        val generation = session.generation
        // Skips a track already downloading or already kept (progress exactly 1); progress starts
        // at 0 before the job is launched.
        if (downloadJobs[track.id]?.isActive == true || state.value.downloads[track.id] == 1f) return
        local.update { it.copy(downloads = it.downloads + (track.id to 0f)) }
        val job = viewModelScope.launch { downloadTrack(account, generation, track) }
        downloadJobs[track.id] = job
        // The identity check stops an old job from removing a newer one: after cancel and restart,
        // job A completes while the map holds job B, so B stays.
        job.invokeOnCompletion { if (downloadJobs[track.id] === job) downloadJobs.remove(track.id) }
    }

    /** Stops a running download, or removes the kept copy once it is done. */
    fun cancelDownload(track: MusicTrack) {
        val account = session.selfId ?: return
        // Removing the entry first means the cancelled job's completion finds nothing of its own
        // to remove.
        downloadJobs.remove(track.id)?.cancel()
        viewModelScope.launch {
            // Deleting runs on the IO dispatcher; deleting a file that does not exist has no
            // effect, so this also covers a download that never finished.
            withContext(Dispatchers.IO) { offlineFile(account, track.id).delete() }
            // Progress is dropped only if the same account is still signed in, so another
            // account's state is not touched.
            if (session.selfId == account) local.update { it.copy(downloads = it.downloads - track.id) }
        }
    }
    fun playPlaylist(playlist: MusicPlaylist, startId: String? = null) {
        // Signed-out users cannot start a playlist; an empty playlist is ignored too.
        session.selfId ?: return
        if (playlist.tracks.isEmpty()) return
        val lookup = state.value.library.associateBy { it.id }
        // Library entries are preferred so queued tracks use the library's copy; tracks no longer
        // in the library fall back to the playlist's own copy.
        val queue = playlist.tracks.map { lookup[it.id] ?: it.asMusicTrack() }.map(::toPlayable)
        // A null or unknown startId finds no match and starts at the first track.
        val start = queue.indexOfFirst { it.id == startId }.coerceAtLeast(0)
        controller.play(queue, start)
    }
    fun createPlaylist(name: String, track: MusicTrack? = null) = playlistMutation { owner, generation -> playlists.create(owner, generation, name, track?.let { PlaylistTrack.from(it) }) }
    fun renamePlaylist(id: String, name: String) = playlistMutation { owner, generation -> playlists.rename(owner, generation, id, name) }
    fun deletePlaylist(id: String) = playlistMutation { owner, generation -> playlists.delete(owner, generation, id) }
    fun addToPlaylist(id: String, track: MusicTrack) = playlistMutation { owner, generation -> playlists.addTrack(owner, generation, id, PlaylistTrack.from(track)) }
    fun removeFromPlaylist(playlistId: String, trackId: String) = playlistMutation { owner, generation -> playlists.removeTrack(owner, generation, playlistId, trackId) }
    fun movePlaylistTrack(playlistId: String, trackId: String, step: Int) = playlistMutation { owner, generation -> playlists.moveTrack(owner, generation, playlistId, trackId, step) }
    /**
     * Every playlist edit captures the owner and generation at call time and hands them to the
     * block through editPlaylists.
     */
    private fun playlistMutation(block: suspend (String, Long) -> Boolean) {
        val owner = session.selfId ?: return
        val generation = session.generation
        viewModelScope.launch { editPlaylists(block, owner, generation) }
    }
    fun enqueue(track: MusicTrack, next: Boolean) { controller.enqueue(toPlayable(track), next) }
    fun moveQueueTrack(id: String, step: Int) { controller.moveQueueTrack(id, step) }
    fun removeQueueTrack(id: String) { controller.removeQueueTrack(id) }
    fun toggleShuffle() { controller.toggleShuffle() }
    fun cycleRepeat() { controller.cycleRepeat() }
    /**
     * Only sets a timer while a track is loaded; minutes become milliseconds, so 15 gives 900_000.
     */
    fun setSleepTimer(minutes: Int) { if (state.value.playback.trackId != null) sleepTimer.set(minutes * 60_000L) }
    fun clearSleepTimer() { sleepTimer.clear() }
    fun retryPlayback() { controller.retry() }
    fun toggle() { controller.toggle() }
    fun selectQueueTrack(id: String) { controller.selectQueueTrack(id) }
    fun seekTo(positionMs: Long) { controller.seekTo(positionMs) }

    /**
     * A kept copy found on the device is played as a file URI; otherwise a custom-scheme URI with
     * authority library, then the account id and the track id as path segments, is handed to the
     * controller to resolve. A blank title falls back to the file name.
     */
    private fun toPlayable(track: MusicTrack): PlayableTrack = PlayableTrack(
        id = track.id,
        // A kept copy plays from the device; otherwise the service resolves the stream URL.
        uri = offlineFile(session.accountId.value.orEmpty(), track.id).takeIf { it.isFile }?.let { Uri.fromFile(it).toString() } ?: Uri.Builder()
            .scheme("welvetec-track")
            .authority("library")
            .appendPath(session.accountId.value.orEmpty())
            .appendPath(track.id)
            .build()
            .toString(),
        title = track.title.ifBlank { track.fileName.orEmpty() },
        artist = track.artist,
        album = track.album,
        artworkUri = track.artworkUrl?.let(WelveTecEndpoints::absolute)
    )
}
