/*
 * Wraps a Media3 MediaController bound to MusicPlaybackService and exposes playback commands plus
 * a StateFlow of PlaybackSnapshot for the UI. Connecting is asynchronous, so a play() issued
 * before the controller exists is stored in pendingPlay and connect() is called. When the future
 * completes, that request is replayed if the session generation still matches. Commands that reach
 * the controller finish with publish(), and the Player.Listener also publishes on every event
 * batch, so the snapshot is rebuilt from the live player. Changes of session.accountId drop the
 * pending request and clear the queue, and all of this state is touched from main-thread
 * callbacks.
 */
package ru.welvetec.android.ui.music

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.welvetec.android.R
import ru.welvetec.core.data.SessionRepository

/** App-scoped facade around the Media3 session controller. */
@Singleton
class MusicController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val session: SessionRepository,
) {
    /**
     * Holds an empty default snapshot until the first publish() replaces it.
     */
    private val _state = MutableStateFlow(PlaybackSnapshot())
    val state: StateFlow<PlaybackSnapshot> = _state.asStateFlow()

    private var controller: MediaController? = null
    private var pending: ListenableFuture<MediaController>? = null
    /**
     * Holds the tracks, the start index and the session generation at the time of the request;
     * only one request is kept, so a later play() overwrites it.
     */
    private var pendingPlay: Triple<List<PlayableTrack>, Int, Long>? = null
    private var connectError: String? = null
    /**
     * Cached queue rows, reused by publish() while the timeline is unchanged.
     */
    private var queue: List<QueuedTrack> = emptyList()
    private var lastTimeline: Timeline? = null
    /**
     * Main.immediate keeps the account collector on the main thread, the same thread the
     * connection callbacks use.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val listener = object : Player.Listener {
        // onEvents fires once per batch of player events, so several changes produce one publish.
        override fun onEvents(player: Player, events: Player.Events) = publish()
    }

    init {
        // Any account change drops the pending request and clears the current queue.
        scope.launch {
            session.accountId.collect {
                pendingPlay = null
                // Before any connection the controller is null, and these calls are skipped.
                controller?.stop()
                controller?.clearMediaItems()
                connectError = null
                publish()
            }
        }
    }

    fun connect() {
        // Prevents a second connection while one exists or is still being built.
        if (controller != null || pending != null) return
        val token = SessionToken(context, ComponentName(context, MusicPlaybackService::class.java))
        connectError = null
        val future = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(disconnected: MediaController) {
                    // Ignores disconnects from a controller that has already been replaced or
                    // dropped.
                    if (controller !== disconnected) return
                    disconnected.removeListener(listener)
                    controller = null
                    connectError = context.getString(R.string.music_playback_failed)
                    publish()
                }
            })
            .buildAsync()
        pending = future
        // Runs on the main executor, so the fields below are written on the same thread as the
        // other commands.
        future.addListener({
            pending = null
            // A failed or cancelled build becomes null instead of throwing.
            val built = runCatching { future.get() }.getOrNull()
            built?.addListener(listener)
            controller = built
            connectError = if (built == null) context.getString(R.string.music_playback_failed) else null
            publish()
            // A failed connection keeps the request so a later connect can still serve it.
            if (built != null) {
                pendingPlay?.let { (tracks, index, generation) ->
                    pendingPlay = null
                    // Drops the request if the session generation changed while connecting, so
                    // tracks from an earlier session are never played.
                    if (session.generation == generation) play(tracks, index)
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun play(tracks: List<PlayableTrack>, startIndex: Int) {
        // An empty list is ignored entirely, with no publish.
        if (tracks.isEmpty()) return
        val player = controller
        if (player == null) {
            // Replaces any earlier pending request; connect() returns at once if a connection is
            // already in flight.
            pendingPlay = Triple(tracks, startIndex, session.generation)
            connect()
            return
        }
        val items = tracks.map { it.toMediaItem() }
        // Clamps the start index, e.g. 5 tracks and startIndex 7 give 4, and -1 gives 0.
        player.setMediaItems(items, startIndex.coerceIn(0, tracks.lastIndex.coerceAtLeast(0)), 0L)
        player.prepare()
        player.play()
        publish()
    }

    fun enqueue(track: PlayableTrack, next: Boolean) {
        // Null when there is no controller, no signed-in account, or item changes are not allowed.
        val player = editableQueue() ?: return
        val current = player.currentMediaItemIndex
        val existing = indexOfTrack(player, track.id)
        // Enqueuing the track that is already current does nothing.
        if (existing == current && existing >= 0) return
        // With shuffle on, the item after the current index need not play next, so play-next turns
        // shuffle off.
        if (next && player.shuffleModeEnabled) player.shuffleModeEnabled = false
        if (existing < 0) {
            // Pausing an empty player clears playWhenReady, so the prepare below loads the new
            // item without starting it.
            if (player.mediaItemCount == 0) player.pause()
            // Example: current 2 with 5 items inserts at 3; appending uses the item count.
            val insertAt = if (next) (current + 1).coerceIn(0, player.mediaItemCount)
            else player.mediaItemCount
            player.addMediaItem(insertAt, track.toMediaItem())
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
        } else {
            // The track is already queued: move it to where the requested insertion would put it.
            val targetIndex = when {
                !next -> player.mediaItemCount - 1
                existing < current -> current
                else -> current + 1
            }
            if (targetIndex != existing) player.moveMediaItem(existing, targetIndex)
        }
        publish()
    }

    fun moveQueueTrack(id: String, step: Int) {
        val player = editableQueue() ?: return
        val from = indexOfTrack(player, id)
        val to = from + step
        // The current track cannot be moved, and the target must stay in range, e.g. step -1 from
        // index 0 gives -1 and is rejected.
        if (from >= 0 && from != player.currentMediaItemIndex && to in 0 until player.mediaItemCount) {
            if (player.shuffleModeEnabled) player.shuffleModeEnabled = false
            player.moveMediaItem(from, to)
            publish()
        }
    }

    fun removeQueueTrack(id: String) {
        val player = editableQueue() ?: return
        val index = indexOfTrack(player, id)
        // The current track cannot be removed from the queue.
        if (index >= 0 && index != player.currentMediaItemIndex) {
            player.removeMediaItem(index)
            publish()
        }
    }

    fun toggleShuffle() {
        val player = controller?.takeIf { it.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE) } ?: return
        player.shuffleModeEnabled = !player.shuffleModeEnabled
        publish()
    }

    fun cycleRepeat() {
        val player = controller?.takeIf { it.isCommandAvailable(Player.COMMAND_SET_REPEAT_MODE) } ?: return
        // Cycles OFF to ALL to ONE, and any other mode goes back to OFF.
        player.repeatMode = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        publish()
    }

    private fun editableQueue(): MediaController? {
        val player = controller ?: return null
        // Queue editing requires a signed-in account and a controller that can change items.
        if (session.accountId.value == null || !player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) {
            return null
        }
        return player
    }

    private fun indexOfTrack(player: Player, id: String): Int =
        (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == id } ?: -1

    fun toggle() {
        val player = controller ?: return
        // Pauses only when actually playing; an error or an ended state takes the resume path
        // instead.
        if (player.playWhenReady && player.playerError == null && player.playbackState != Player.STATE_ENDED) player.pause() else {
            // After an error or in the idle state the player must be prepared again before play()
            // has any effect.
            if (player.playerError != null || player.playbackState == Player.STATE_IDLE) player.prepare()
            // An ended queue restarts from the default position of the current item.
            if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
            player.play()
        }
        publish()
    }

    fun retry() {
        val player = controller
        if (player == null) { connect(); return }
        player.prepare(); player.play(); publish()
    }

    fun selectQueueTrack(id: String) {
        // Needs a signed-in account but, unlike editableQueue, does not check the change-items
        // command.
        if (session.accountId.value == null) return
        val player = controller ?: return
        val index = (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == id } ?: return
        player.seekTo(index, 0L)
        if (player.playerError != null || player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
        publish()
    }

    /**
     * Publishes even without a controller, which emits the disconnected snapshot.
     */
    fun next() { controller?.seekToNextMediaItem(); publish() }
    fun previous() {
        val player = controller ?: return
        player.seekToPrevious()
        publish()
    }
    fun seekTo(positionMs: Long) {
        val player = controller ?: return
        val duration = player.duration
        // Unknown duration, such as a negative unset value, only clamps at 0; e.g. duration 180000
        // and position 200000 give 180000.
        val bounded = if (duration > 0) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        player.seekTo(bounded)
        publish()
    }
    fun refresh() = publish()

    private fun publish() {
        val player = controller
        // While disconnected, the snapshot carries only the connection error.
        if (player == null) {
            lastTimeline = null
            queue = emptyList()
            _state.value = PlaybackSnapshot(error = connectError)
            return
        }
        val timeline = player.currentTimeline
        // The queue snapshot is rebuilt only when the timeline changes.
        if (lastTimeline != timeline) {
            lastTimeline = timeline
            queue = List(player.mediaItemCount) { index ->
                val item = player.getMediaItemAt(index)
                val meta = item.mediaMetadata
                QueuedTrack(
                    id = item.mediaId,
                    title = meta.title?.toString().orEmpty(),
                    artist = meta.artist?.toString().orEmpty(),
                    artworkUri = meta.artworkUri?.toString(),
                )
            }
        }
        val duration = player.duration
        _state.value = PlaybackSnapshot(
            connected = true,
            trackId = player.currentMediaItem?.mediaId,
            isPlaying = player.isPlaying,
            playWhenReady = player.playWhenReady,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = if (duration > 0) duration else 0L,
            queue = queue,
            shuffle = player.shuffleModeEnabled,
            repeatMode = player.repeatMode,
            buffering = player.playbackState == Player.STATE_BUFFERING,
            error = if (player.playerError != null) context.getString(R.string.music_playback_failed) else null,
            title = player.mediaMetadata.title?.toString().orEmpty(),
            artist = player.mediaMetadata.artist?.toString().orEmpty(),
            album = player.mediaMetadata.albumTitle?.toString().orEmpty(),
            artworkUri = player.mediaMetadata.artworkUri?.toString(),
            hasNext = player.hasNextMediaItem(),
            hasPrevious = player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS),
        )
    }

    /**
     * The mediaId is the track id, which indexOfTrack and the snapshot's trackId rely on for
     * lookup.
     */
    private fun PlayableTrack.toMediaItem(): MediaItem = MediaItem.Builder()
        .setUri(uri)
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(artworkUri?.let(Uri::parse))
                .build(),
        )
        .build()
}
