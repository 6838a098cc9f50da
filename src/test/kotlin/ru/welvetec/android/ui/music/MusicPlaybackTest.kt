/*
 * Tests music playback end to end on the app's graph. Each test seeds alice's three-track library,
 * signs her in through music() and then drives the MusicViewModel, waiting on its state instead of
 * sleeping. Under Robolectric the service's player only moves in time when the main looper is
 * idled, so the sleep timer and failed loads are pushed forward with idleFor and then settle. The
 * helpers build on each other: playLibrary starts a track and waits through await and playing, and
 * await turns a timeout into an assertion that reports the playback state. The catalog, lyrics and
 * streams all come from the stub server.
 */
package ru.welvetec.android.ui.music

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.welvetec.android.AppTest
import ru.welvetec.android.MainActivity
import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.stub.addLibraryTrack
import ru.welvetec.stub.host.BoundServices
import ru.welvetec.stub.host.PacedAudioTrack
import ru.welvetec.stub.libraryOf
import ru.welvetec.stub.removeTrack
import ru.welvetec.stub.toneWav

/**
 * Music playback: MusicViewModel and MusicController on the app's graph, driving
 * MusicPlaybackService's ExoPlayer over the session, against the stub's library, catalog, stream
 * and lyrics.
 */
@Config(shadows = [PacedAudioTrack::class])
class MusicPlaybackTest : AppTest() {
    /**
     * Each track is seeded at 120 seconds, which the tests below read back as 120_000 ms and as
     * the upper bound for lyric timings.
     */
    override fun seed() {
        val alice = account("alice", "Alice")
        listOf("First Song", "Second Song", "Third Song").forEach { server.addLibraryTrack(alice, it, "The Stubs", seconds = 120) }
    }

    /** Alice signed in, the view model with her library of three. */
    private fun music(): MusicViewModel {
        signIn("alice")
        // Waiting for all three tracks means the tests can index library[0..2] at once without
        // racing the first load.
        return viewModel<MusicViewModel>().also { vm -> vm.await { it.library.size == 3 } }
    }

    /** Waits for [condition] on the view model, telling its playback state if it doesn't come. */
    private fun MusicViewModel.await(condition: (MusicUiState) -> Boolean) {
        // When waitUntil gives up, its failure is rethrown as an AssertionError that names the
        // playback state, with the original kept as the cause.
        runCatching { waitUntil { condition(state.value) } }.onFailure { throw AssertionError("not reached: ${state.value.playback}", it) }
    }

    /**
     * Both conditions must hold, so a track that is loaded but paused or still buffering does not
     * count.
     */
    private fun MusicViewModel.playing(id: String) = state.value.playback.let { it.isPlaying && it.trackId == id }

    private fun MusicViewModel.playLibrary(index: Int) {
        val library = state.value.library
        // The whole library is passed as the queue, so index only picks the starting track inside
        // a queue of all three.
        playTrack(library[index], library)
        await { playing(library[index].id) }
    }

    @Test
    fun catalogSearchFollowsTheProviderAndSavingPutsTheHitIntoTheLibrary() {
        val vm = music()
        vm.onQueryChange("morning")
        vm.await { it.catalog.isNotEmpty() }
        assertEquals(listOf("Morning Light", "Morning Run"), vm.state.value.catalog.map { it.title })
        vm.onProviderChange("archive")
        // The wait ends once any archive hit shows, so the old provider's results are no longer in
        // the list; single() then requires exactly one hit.
        vm.await { state -> state.catalog.any { it.provider == "archive" } }
        val raga = vm.state.value.catalog.single()
        assertEquals("Morning Raga" to "archive", raga.title to raga.provider)

        vm.uploadCatalogTrack(raga)
        // busyTrackId going back to null marks the end of the save, so a library of four alone is
        // not treated as done.
        vm.await { it.library.size == 4 && it.busyTrackId == null }
        // The saved hit is first in the app's library but last in the server's list.
        assertEquals("Morning Raga", vm.state.value.library.first().title)
        assertEquals("Morning Raga", server.libraryOf(server.account("alice")!!).last().second)
        // Searched again, the hit is marked as held by the library.
        vm.onQueryChange("raga")
        vm.await { it.query == "raga" && it.catalog.isNotEmpty() }
        // The catalog hit carries the id of the library track that now holds it.
        assertEquals(vm.state.value.library.first().id, vm.state.value.catalog.single().trackId)
    }

    @Test
    fun aLibraryTrackPlaysThroughTheServiceFromItsStreamUrl() {
        val vm = music()
        vm.playLibrary(1)
        val playback = vm.state.value.playback
        assertEquals("Second Song", playback.title)
        // 120 seconds seeded gives 120 * 1000 = 120_000 ms.
        assertEquals(120_000L, playback.durationMs)
        assertEquals(listOf("First Song", "Second Song", "Third Song"), playback.queue.map { it.title })
    }

    @Test
    fun nextAndPreviousWalkTheQueue() {
        val vm = music()
        val ids = vm.state.value.library.map { it.id }
        vm.playLibrary(0)
        vm.next()
        vm.await { vm.playing(ids[1]) }
        vm.next()
        vm.await { vm.playing(ids[2]) }
        // On the third of three tracks there is nothing after it.
        assertFalse(vm.state.value.playback.hasNext)
        vm.previous()
        vm.await { vm.playing(ids[1]) }
    }

    @Test
    fun theSleepTimerPausesPlaybackWhenItEnds() {
        val vm = music()
        vm.playLibrary(0)
        // The timer is set in minutes, as the steps below show: after 58 s playback still runs,
        // and after 58 + 3 = 61 s it has stopped.
        vm.setSleepTimer(1)
        settle()
        assertTrue(vm.state.value.sleepDeadline != null)
        // idleFor moves Robolectric's main-looper clock forward, which runs the timer's pending
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        settle()
        assertTrue(vm.state.value.playback.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        vm.await { !it.playback.playWhenReady && !it.playback.isPlaying }
        // Once the timer fires it clears its own deadline.
        assertNull(vm.state.value.sleepDeadline)
    }

    @Test
    fun lyricsLinesAreTimedForThePlayingTrack() {
        val vm = music()
        vm.playLibrary(2)
        vm.await { it.lyrics != null && !it.lyricsLoading }
        val lyrics = vm.state.value.lyrics!!
        assertEquals("ok", lyrics.status)
        assertTrue(MusicLyrics.durationMatches(vm.state.value.playback.durationMs, lyrics.duration))
        val lines = MusicLyrics.parse(lyrics.syncedLyrics)
        assertEquals(listOf("Third, Third", "Song, Song"), lines.map { it.text })
        // Line times must rise strictly and end before the 120_000 ms track ends.
        assertTrue(lines.zipWithNext().all { (a, b) -> a.timeMs < b.timeMs } && lines.last().timeMs < 120_000)
        // Seeking past the second line's time makes it the active one.
        vm.seekTo(lines[1].timeMs + 100)
        vm.await { it.playback.positionMs >= lines[1].timeMs }
        // activeLine returns a zero-based index, so 1 is the second line.
        assertEquals(1, MusicLyrics.activeLine(lines, vm.state.value.playback.positionMs))
    }

    @Test
    fun aReorderedPlaylistKeepsItsOrderAndPlaysInIt() {
        val vm = music()
        val library = vm.state.value.library
        vm.createPlaylist("Mix", library[0])
        vm.await { it.playlists.size == 1 }
        val id = vm.state.value.playlists.single().id
        vm.addToPlaylist(id, library[1])
        vm.addToPlaylist(id, library[2])
        vm.await { it.playlists.single().tracks.size == 3 }
        // A delta of -1 moves the third track up one place: [0, 1, 2] becomes [0, 2, 1].
        vm.movePlaylistTrack(id, library[2].id, -1)
        val reordered = listOf(library[0].id, library[2].id, library[1].id)
        vm.await { state -> state.playlists.single().tracks.map { it.id } == reordered }

        vm.playPlaylist(vm.state.value.playlists.single())
        // library[0] is first in both the old and the new order, so playback starts on it either
        // way.
        vm.await { vm.playing(library[0].id) }
        assertEquals(reordered, vm.state.value.playback.queue.map { it.id })
    }

    @Test
    fun signingOutStopsPlaybackAndEmptiesTheQueue() {
        val vm = music()
        vm.playLibrary(0)
        // signOut is a suspending call, so runBlocking waits for it to finish before the state is
        // checked.
        runBlocking { activity.session.signOut() }
        vm.await { it.playback.let { p -> !p.isPlaying && p.trackId == null && p.queue.isEmpty() } }
        assertTrue(vm.state.value.library.isEmpty())
    }

    @Test
    fun theMediaSessionOpensTheAppOnItsPlayer() {
        val vm = music()
        vm.playLibrary(0)
        // The service must hold exactly one media session; the shadow of its PendingIntent gives
        // back the Intent it wraps.
        val open = shadowOf(BoundServices.running(MusicPlaybackService::class.java).sessions.single().sessionActivity).savedIntent
        assertEquals(MusicPlaybackService.ACTION_OPEN_PLAYER, open.action)
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // Launching MainActivity with that intent has to bring up the full player, whose close
        // button is what the wait looks for.
        ActivityScenario.launch<MainActivity>(open).use {
            waitUntil { compose.onAllNodesWithContentDescription("Close player").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aStreamUrlOtherThanHttpIsNotPlayed() {
        val vm = music()
        // A playable file on the device: handed out as a stream URL, the player still may not open it.
        val file = File(activity.cacheDir, "elsewhere.wav").apply { writeBytes(toneWav(30.0)) }
        vm.uploadCatalogTrack(MusicCatalogTrack("local-1", "On The Device", streamUrl = Uri.fromFile(file).toString(), provider = "deezer"))
        vm.await { state -> state.library.any { it.title == "On The Device" } }
        val library = vm.state.value.library
        vm.playTrack(library.first(), library)
        vm.await { it.playback.trackId == library.first().id }
        // Four steps of 5 s give the player 20 s of looper time to retry and give up before the
        // error is checked.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            settle(1)
        }
        vm.await { it.playback.error == "Playback failed" }
    }

    @Test
    fun aTrackWhoseStreamFailsReportsPlaybackFailed() {
        val vm = music()
        val library = vm.state.value.library
        // Deleted on the server meanwhile (another device): its stream URL is gone.
        server.removeTrack(library[0].id)
        vm.playTrack(library[0], library)
        // The player retries a failed load a few times, seconds apart, before it gives up.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            settle(1)
        }
        vm.await { it.playback.error != null }
        assertEquals("Playback failed", vm.state.value.playback.error)
        // After the error the player must not be playing.
        assertFalse(vm.state.value.playback.isPlaying)
    }
}
