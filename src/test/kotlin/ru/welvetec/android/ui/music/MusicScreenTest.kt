/*
 * Tests the Music tab through MainActivity's UI. Each test taps nodes by text or content
 * description, then checks the MusicViewModel's state or the stub server's library. openMusic
 * signs alice in, opens the tab and waits for the last seeded title, so every test starts with the
 * library on screen. Row buttons carry no row key, so rowAction finds them by matching their
 * vertical centre against the bounds of the row's title. Time-based behaviour is moved forward
 * with elapse, which idles the main looper and settles once.
 */
package ru.welvetec.android.ui.music

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.welvetec.android.AppTest
import ru.welvetec.stub.Account
import ru.welvetec.stub.addLibraryTrack
import ru.welvetec.stub.host.PacedAudioTrack
import ru.welvetec.stub.libraryOf
import ru.welvetec.stub.removeTrack
import ru.welvetec.stub.saveToLibrary
import ru.welvetec.stub.toneWav

/** The Music tab: MusicScreen in MainActivity, with the playback service, against the stub. */
// A taller screen, so the tab's lists show more than a few rows above the player and tab bar (the
// default width stays: wider, a dialog with a text field never settles under Robolectric).
@Config(shadows = [PacedAudioTrack::class], qualifiers = "w320dp-h800dp")
class MusicScreenTest : AppTest() {
    /**
     * Set in seed; tests use it to add tracks on the server and to read back its library.
     */
    private lateinit var alice: Account

    override fun seed() {
        alice = account("alice", "Alice")
        listOf("First Song", "Second Song", "Third Song").forEach { server.addLibraryTrack(alice, it, "The Stubs", seconds = 120) }
    }

    /** Alice signed in, on the Music tab showing her library. */
    private fun openMusic(): MusicViewModel {
        signIn("alice")
        click("Music")
        // "Third Song" is the last seeded title, so once it shows the library has loaded.
        waitForText("Third Song")
        // The view model type comes from the function's return type.
        return viewModel()
    }

    private fun MusicViewModel.await(condition: (MusicUiState) -> Boolean) {
        // Unlike the playback test, a timeout here reports the whole UI state, not just playback.
        runCatching { waitUntil { condition(state.value) } }.onFailure { throw AssertionError("not reached: ${state.value}", it) }
    }

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /**
     * The action [description] on the row whose title is [title] (a row's actions sit beside its
     * title); [inSheet]: the row of the sheet open over the screen, not the one beneath.
     */
    private fun rowAction(title: String, description: String, inSheet: Boolean = false): SemanticsNodeInteraction {
        val titles = compose.onAllNodesWithText(title).fetchSemanticsNodes()
        // The sheet's row comes after the list's row among the matches, so inSheet takes the last
        // title and otherwise the first.
        val row = (if (inSheet) titles.last() else titles.first()).boundsInRoot
        val actions = compose.onAllNodesWithContentDescription(description)
        // An action belongs to the row when its vertical centre falls between the row's top and
        // bottom. For example, a "Track actions" icon centred at y = 410 matches a title spanning
        // 400..440, while icons on other rows fall outside.
        val index = actions.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
        check(index >= 0) { "no $description beside $title" }
        // The node is taken from the same collection that was indexed, so the index points at the
        // same button.
        return actions[index]
    }

    /** Taps the mini player, which opens the full player. */
    private fun openPlayer() =
        compose.onNode(SemanticsMatcher("opens the player") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open player" }).performClick()

    /**
     * True only when no node shows this exact text.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun elapse(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // Settling once after the clock jump lets the work that the jump released run.
        settle(1)
    }

    @Test
    fun theLibraryListsTheAccountsTracksAndRefreshPicksUpNewOnes() {
        openMusic()
        waitForText("First Song")
        waitForText("Second Song")
        // The track is added on the server after the list has loaded, so it must stay hidden until
        // Refresh is tapped.
        server.addLibraryTrack(alice, "Fourth Song", "Elsewhere", seconds = 60)
        assertTrue(gone("Fourth Song"))
        click("Refresh")
        waitForText("Fourth Song")
        // The subtitle is the artist and the length as m:ss, so 60 seconds shows as 1:00.
        waitForText("Elsewhere · 1:00")
    }

    @Test
    fun catalogSearchPlaysAHitAndSavesItToTheLibrary() {
        val vm = openMusic()
        compose.onNodeWithText("Catalogue").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("morning")
        waitForText("Morning Light")
        waitForText("Morning Run")
        compose.onNodeWithText("Internet Archive").performClick()
        waitForText("Morning Raga")
        // Switching to the archive provider replaces the results, so the default provider's hits
        // are gone.
        assertTrue(gone("Morning Light"))

        // Tapping the hit's row plays it straight from the catalog.
        compose.onNodeWithText("Morning Raga").performClick()
        vm.await { it.playback.isPlaying && it.playback.title == "Morning Raga" }
        rowAction("Morning Raga", "Save to library").performClick()
        // After saving, the row's button changes its description to "Saved to library".
        waitUntil { compose.onAllNodesWithContentDescription("Saved to library").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Morning Raga", server.libraryOf(alice).last().second)
        compose.onNodeWithText("Library").performClick()
        waitForText("Public Domain Ensemble · 0:45")
    }

    @Test
    fun uploadingAnAudioFileFromTheDeviceAddsItToTheLibrary() {
        openMusic()
        val audio = toneWav(3.0)
        val file = File(activity.cacheDir, "capture/Field Notes.wav").apply { parentFile!!.mkdirs(); writeBytes(audio) }
        // FileProvider.getUriForFile throws unless this authority is set up in the app, and the
        // URI it returns is what the picker result carries.
        val uri = FileProvider.getUriForFile(activity, "ru.welvetec.android.debug.fileprovider", file)
        // The resolver hands out the file's stream itself: Robolectric's ParcelFileDescriptor can't
        // close on this JVM without java.io opened to it.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }

        click("Upload")
        // Tapping Upload must have started a GET_CONTENT request for a result; the shadow records
        // it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Sending the URI back as the result data acts as the user's pick in the file chooser.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The title comes from the file name without its extension: "Field Notes.wav" becomes
        // "Field Notes".
        waitForText("Field Notes")
        // Lowercase hex, two digits per byte, to compare with the contentHash the upload reports.
        val hash = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
        val uploaded = viewModel<MusicViewModel>().state.value.library.first()
        assertEquals("Field Notes" to hash, uploaded.title to uploaded.contentHash)
        assertEquals(audio.size.toLong(), uploaded.fileSize)
        assertEquals("Field Notes", server.libraryOf(alice).last().second)
    }

    @Test
    fun deletingATrackRemovesItFromTheLibraryAndTheServer() {
        openMusic()
        rowAction("Second Song", "Track actions").performClick()
        compose.onNodeWithText("Delete track").performClick()
        // The dialog asks first, with the track's title.
        waitUntil { compose.onAllNodesWithText("Second Song").fetchSemanticsNodes().size == 2 }
        // The last "Delete track" node is the dialog's confirm button.
        compose.onAllNodesWithText("Delete track").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        waitUntil { gone("Second Song") }
        // Only the deleted track leaves the server's list; the other two keep their order.
        assertEquals(listOf("First Song", "Third Song"), server.libraryOf(alice).map { it.second })
    }

    @Test
    fun aDownloadCanBeCancelledAndADownloadedTrackPlaysFromTheDevice() {
        val drive = server.catalog.add("deezer", "Long Drive", "Neon Coast", "Highway", 60, listOf("Miles and miles"))
        server.saveToLibrary(alice, drive)
        val vm = openMusic()
        waitForText("Long Drive")
        val driveId = vm.state.value.library.first { it.title == "Long Drive" }.id
        // A downloaded track is kept under filesDir/music/<account id>/<track id>.
        val kept = { id: String -> File(activity.filesDir, "music/${alice.id}/$id") }

        // The provider is slow: the download is still running when it is cancelled.
        val gate = CountDownLatch(1).also { server.catalog.audioGate = it }
        rowAction("Long Drive", "Download").performClick()
        // A progress of 0f means the download has started but nothing has been received yet.
        vm.await { it.downloads[driveId] == 0f }
        rowAction("Long Drive", "Cancel").performClick()
        // Cancelling drops the track's entry from downloads altogether.
        vm.await { driveId !in it.downloads }
        // With no click, this only checks that the Download button is back, since rowAction fails
        // when it finds none.
        rowAction("Long Drive", "Download")
        gate.countDown()
        // The gate is cleared so the next download in this test is not held back.
        server.catalog.audioGate = null
        settle()
        // The cancelled download must leave no file behind, even after the held response is let
        // through.
        assertFalse(kept(driveId).exists())

        val first = vm.state.value.library.first { it.title == "First Song" }
        rowAction("First Song", "Download").performClick()
        // 1f marks a finished download.
        vm.await { it.downloads[first.id] == 1f }
        assertTrue(kept(first.id).length() > 0)
        // Gone from the server, the track still plays from its kept copy.
        server.removeTrack(first.id)
        compose.onNodeWithText("First Song").performClick()
        // The server no longer has the track, so playing it without an error shows it came from
        // the kept file.
        vm.await { it.playback.isPlaying && it.playback.trackId == first.id && it.playback.error == null }
    }

    @Test
    fun thePlayerPlaysPausesSeeksSkipsShufflesAndRepeats() {
        val vm = openMusic()
        compose.onNodeWithText("First Song").performClick()
        vm.await { it.playback.isPlaying && it.playback.title == "First Song" }
        openPlayer()

        click("Pause")
        vm.await { !it.playback.playWhenReady }
        click("Play")
        vm.await { it.playback.isPlaying }
        // SetProgress of 0.5 on a 120_000 ms track seeks to 60_000; the range allows a second of
        // play after the seek.
        compose.onNodeWithContentDescription("Position").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        vm.await { it.playback.positionMs in 60_000..61_000 }
        click("Next")
        vm.await { it.playback.title == "Second Song" && it.playback.isPlaying }
        click("Previous")
        vm.await { it.playback.title == "First Song" }

        click("Shuffle")
        vm.await { it.playback.shuffle }
        // fetchSemanticsNode throws if no node has the "Shuffle on" state description.
        compose.onNode(SemanticsMatcher("shuffle on") { it.config.getOrNull(SemanticsProperties.StateDescription) == "Shuffle on" }).fetchSemanticsNode()
        // The repeat button's description names the current mode, and each tap moves it on: off
        // (0), then all (2), then one (1), then back to off (0). These values match the Player
        // repeat-mode constants.
        click("Repeat off")
        vm.await { it.playback.repeatMode == 2 }
        click("Repeat all")
        vm.await { it.playback.repeatMode == 1 }
        click("Repeat one")
        vm.await { it.playback.repeatMode == 0 }
    }

    @Test
    fun theQueueSheetReordersAndPicksTracksAndTheSleepTimerStopsPlayback() {
        val vm = openMusic()
        compose.onNodeWithText("First Song").performClick()
        vm.await { it.playback.isPlaying }
        openPlayer()

        compose.onNodeWithText("Queue").performClick()
        // The queue sheet lies over the library list and both show "Third Song", so the sheet's
        // row is asked for.
        rowAction("Third Song", "Track actions", inSheet = true).performClick()
        compose.onNodeWithText("Move up").performClick()
        // Moving the third entry up one place gives First, Third, Second.
        vm.await { s -> s.playback.queue.map { it.title } == listOf("First Song", "Third Song", "Second Song") }
        rowAction("Second Song", "Track actions", inSheet = true).performClick()
        compose.onNodeWithText("Remove from queue").performClick()
        vm.await { s -> s.playback.queue.map { it.title } == listOf("First Song", "Third Song") }
        // The last "Third Song" node is the sheet's row; tapping it jumps playback to that entry.
        compose.onAllNodesWithText("Third Song").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        vm.await { it.playback.title == "Third Song" && it.playback.isPlaying }
        // Back leaves the full player, where the sleep timer button is reached from.
        click("Back")

        click("Sleep timer")
        compose.onNodeWithText("15 min").performClick()
        vm.await { it.sleepDeadline != null }
        // Opened again, the sheet counts down and the timer can be cancelled.
        click("Sleep timer")
        waitForText("Stops in 1")
        compose.onNodeWithText("Cancel timer").performClick()
        vm.await { it.sleepDeadline == null }
        compose.onNodeWithText("15 min").performClick()
        vm.await { it.sleepDeadline != null }
        // 15 minutes is 900 s; one more second puts the clock past the deadline.
        elapse(15 * 60 + 1)
        // The timer pauses playback and clears its deadline.
        vm.await { !it.playback.playWhenReady && it.sleepDeadline == null }
    }

    @Test
    fun playlistsAreCreatedFilledReorderedRenamedAndDeleted() {
        val vm = openMusic()
        compose.onNodeWithText("Playlists").performClick()
        compose.onNodeWithText("New playlist").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Mix")
        compose.onNodeWithText("Save").performClick()
        waitForText("Mix")
        compose.onNodeWithText("Mix").performClick()
        compose.onNodeWithText("Add tracks").performClick()
        // Tapping rows in the Add tracks sheet adds each track to the playlist.
        listOf("First Song", "Second Song").forEach { compose.onNodeWithText(it).performClick() }
        vm.await { it.playlists.single().tracks.size == 2 }
        // The screen settles before rowAction measures row bounds.
        settle()
        // The "+" beside a track adds it as its row does.
        rowAction("Third Song", "Add to playlist").performClick()
        vm.await { it.playlists.single().tracks.size == 3 }
        // The sheet's close button, above the playlist's own back button.
        compose.onAllNodesWithContentDescription("Back").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()

        rowAction("First Song", "Track actions").performClick()
        compose.onNodeWithText("Move down").performClick()
        // Moving First Song down one place swaps it with Second Song.
        vm.await { s -> s.playlists.single().tracks.map { it.title } == listOf("Second Song", "First Song", "Third Song") }
        rowAction("Third Song", "Track actions").performClick()
        compose.onNodeWithText("Remove from playlist").performClick()
        vm.await { s -> s.playlists.single().tracks.map { it.title } == listOf("Second Song", "First Song") }
        compose.onNodeWithText("Play playlist").performClick()
        vm.await { s -> s.playback.isPlaying && s.playback.queue.map { it.title } == listOf("Second Song", "First Song") }

        // Playlist rows have the same "Track actions" button, which opens rename and delete.
        rowAction("Mix", "Track actions").performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Road Mix")
        compose.onNodeWithText("Save").performClick()
        waitForText("Road Mix")
        rowAction("Road Mix", "Track actions").performClick()
        compose.onNodeWithText("Delete playlist").performClick()
        // The last "Delete playlist" node is the confirm button of the dialog.
        compose.onAllNodesWithText("Delete playlist").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        waitForText("No playlists yet")
    }

    @Test
    fun theKaraokePanelShowsTheLyricsAndFollowsThePosition() {
        val vm = openMusic()
        compose.onNodeWithText("Second Song").performClick()
        // The test waits until lyrics with status "ok" have loaded, so the panel has lines to
        // show.
        vm.await { it.playback.isPlaying && it.lyrics?.status == "ok" }
        openPlayer()
        compose.onNodeWithText("Lyrics").performClick()
        waitForText("Second, Second")
        // A line seeks to itself; as the track plays on, the line becomes the current one.
        compose.onNodeWithText("Song, Song").performClick()
        // Tapping the line seeks to its start, which falls just under a minute into the track.
        vm.await { it.playback.positionMs in 59_000..60_000 }
        // One more second of play puts the position inside that line, so its text is marked as
        // selected.
        elapse(1)
        waitUntil { compose.onAllNodes(hasText("Song, Song") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // With the lyrics a second late, the line seeks to where it now shows: a second later.
        vm.toggle()
        vm.await { !it.playback.isPlaying }
        // Five taps make the lyrics a second late, so each tap adds 0.2 s; the line then seeks
        // about 1000 ms later than before.
        repeat(5) { compose.onNodeWithText("+").performSemanticsAction(SemanticsActions.OnClick) }
        compose.onNodeWithText("Song, Song").performClick()
        vm.await { it.playback.positionMs in 60_500..61_000 }
    }
}
