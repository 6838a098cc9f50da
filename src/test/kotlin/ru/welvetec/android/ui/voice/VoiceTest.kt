/*
 * Exercises voice channels through the app's real screens and view model, while RemoteDevice
 * objects act as bob's other devices over the stub server's socket protocol. seed builds two
 * groups, each with two voice channels: one owned by alice, one by bob. This lets each side be the
 * moderator in turn. It also stores one library track. Most tests have bob join first, so that
 * alice finds a peer already there and is the one who offers. Assertions read the app's voice
 * state, the events a remote device received, and the server's voice membership. Remote devices
 * and started services are torn down after every test.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import android.Manifest
import android.hardware.camera2.CameraMetadata
import android.media.AudioDeviceInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import ru.welvetec.android.AppTest
import ru.welvetec.android.ui.call.Phone
import ru.welvetec.android.ui.call.RemoteDevice
import ru.welvetec.core.model.Channel
import ru.welvetec.stub.Account
import ru.welvetec.stub.Track
import ru.welvetec.stub.addVoiceChannel
import ru.welvetec.stub.voiceMembers

/**
 * Voice channels of a group between the app's account and other accounts' devices
 * ([RemoteDevice]) through the stub server: the group screen's voice panel on the app's own graph,
 * VoiceSession and VoiceSessionService, WebRTC on the stand-in engine.
 */
class VoiceTest : AppTest() {
    /**
     * All set in seed, which runs before each test body.
     */
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var room: String
    private lateinit var lobby: String
    private lateinit var stage: String
    private lateinit var bobsRoom: String
    private lateinit var bobsLobby: String
    private lateinit var bobsStage: String
    /**
     * Every device made by remote() is added here so release can close it even when a test fails.
     */
    private val remotes = ArrayList<RemoteDevice>()

    override fun seed() {
        server.verbose = true
        alice = account("alice", "Alice")
        bob = account("bob", "Bob")
        // Alice owns Room and bob is a member. Bob owns Bob's room with alice as a member, which
        // is why bob can move and kick alice in the test that uses his channels.
        room = server.createGroup(alice, "Room", listOf(bob), type = "channels")
        lobby = server.addVoiceChannel(room, "Lobby")
        stage = server.addVoiceChannel(room, "Stage")
        bobsRoom = server.createGroup(bob, "Bob's room", listOf(alice), type = "channels")
        bobsLobby = server.addVoiceChannel(bobsRoom, "Hall")
        bobsStage = server.addVoiceChannel(bobsRoom, "Corner")
        val song = "6b000000000000000000aa01"
        // The track map is written under the server's lock, the same lock other code takes to read
        // server state.
        synchronized(server.lock) {
            server.tracks[song] = Track(song, alice.id, mutableMapOf<String, Any?>(
                "id" to song, "title" to "Shared Song", "artist" to "The Band", "fileUrl" to "/api/media/file/${alice.id}/$song/song.mp3",
                "provider" to "welvetec", "duration" to 180.0,
            ))
        }
    }

    /**
     * On failure, prints the voice state next to the error. runCatching keeps a failed state read
     * from hiding the test's own exception.
     */
    @get:Rule(order = 1)
    val report = object : TestWatcher() {
        override fun failed(e: Throwable, description: Description) {
            System.err.println("FAILED ${description.methodName}: voice=${runCatching { voice.value }.getOrNull()}")
            e.printStackTrace()
        }
    }

    /**
     * Runs before each test.
     */
    @Before
    fun services() = ru.welvetec.stub.host.StartedServices.deliver(activity.application)

    @After
    fun release() {
        // Closes every remote device first, then stops the services, whether the test passed or
        // failed.
        remotes.forEach { it.close() }
        ru.welvetec.stub.host.StartedServices.stopAll()
    }

    /**
     * A getter, so each read asks viewModel again and returns its current state flow.
     */
    private val voice get() = viewModel<VoiceViewModel>().state

    private fun remote(account: Account) = RemoteDevice(server, account).also { remotes += it }

    /** Presses a menu entry by its action: a touch on a popup's text can miss under Robolectric. */
    private fun press(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Waits up to 20 seconds by default, for steps that cross the socket and the peer connections.
     */
    private fun await(timeoutMillis: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMillis, condition)

    /** Signs alice in and opens the voice panel of [channel] in the group [name] from its chat header. */
    private fun openChannel(name: String, channel: Int) {
        signIn("alice")
        // Permissions are granted before joining, so microphone, camera and notifications need no
        // prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        waitForText(name).performClick()
        // Waits until the group screen shows its voice channels entry.
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Voice channels")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Voice channels").performClick()
        select(channel)
    }

    /** Selects the [index]th voice channel of the open group screen; its voice panel shows above the list. */
    private fun select(index: Int) {
        // That text labels each voice channel's button; index picks among them in list order.
        waitUntil { reveal(hasText("Выбрать")) }
        compose.onAllNodesWithText("Выбрать")[index].performClick()
        waitUntil { reveal(hasTestTag("voice-panel")) }
    }

    /** Scrolls the screen's lazy list to a node [matcher] finds; false while there is none. */
    private fun reveal(matcher: SemanticsMatcher): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Tries every scrollable list and stops at the first one that scrolls to a match. Before
        // any list exists the range is empty and the result is false.
        return (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    /**
     * Null while the user is not in the roster.
     */
    private fun participant(userId: String) = voice.value.participants.firstOrNull { it.userId == userId }

    @Test
    fun joiningFromTheGroupScreenConnectsWithThePeerShowsMutesAndLeaves() {
        // The phone's front camera and its audio outputs.
        Phone.cameras(activity, CameraMetadata.LENS_FACING_FRONT)
        // Four outputs are offered: the picker later shows three generic labels and the Bluetooth
        // device's own name.
        Phone.audioOutputs(
            activity, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        )
        val bobDevice = remote(bob)
        // Bob is in the channel before alice joins, so alice's join sees him as a peer to offer
        // to.
        bobDevice.joinVoice(lobby)
        openChannel("Room", 0)
        compose.onNodeWithTag("voice-join").performScrollTo().performClick()

        await { voice.value.joined && voice.value.connectedPeers == 1 }
        // The newcomer offered to the peer already there.
        val offer = bobDevice.received("voice:offer")!!
        // The app's socket id, read from the offer, identifies alice's connection on bob's side.
        val appSocket = offer["fromSocketId"]!!.jsonPrimitive.content
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, bobDevice.connection(appSocket)!!.connectionState())
        // The server counts both as members of Lobby.
        assertEquals(setOf(alice.id, bob.id), server.voiceMembers(lobby).toSet())
        // Both see each other in the roster.
        assertTrue(participant(bob.id) != null)
        waitForText("Connected")
        await { bobDevice.received("voice:roster") { roster -> roster.users().contains(alice.id) } != null }

        compose.onNodeWithTag("voice-mute").performScrollTo().performClick()
        // Alice's mute reaches bob as a voice:state event. Bob's own mute comes back through the
        // voice:update he emits.
        await { bobDevice.received("voice:state") { it["userId"] == JsonPrimitive(alice.id) && it["muted"] == JsonPrimitive(true) } != null }
        bobDevice.emit("voice:update") { put("channelId", lobby); put("muted", true); put("deafened", false); put("videoOn", false); put("screenShare", false) }
        await { participant(bob.id)?.muted == true }
        // Both rows show a muted microphone now.
        compose.onAllNodesWithContentDescription("Muted").assertCountEquals(2)

        // Cameras both ways: the app's track reaches the peer, the peer's camera shows here.
        compose.onNodeWithTag("voice-camera").performScrollTo().performClick()
        // The app's tracks must reach bob as audio then video, in that order.
        await { bobDevice.receivedTracks(appSocket) == listOf("audio", "video") }
        await { bobDevice.received("voice:state") { it["userId"] == JsonPrimitive(alice.id) && it["videoOn"] == JsonPrimitive(true) } != null }
        // Bob turns his camera on. Alice then shows his video and marks him videoOn.
        bobDevice.voiceCamera()
        await { voice.value.videos.any { it.userId == bob.id } && participant(bob.id)?.videoOn == true }
        compose.onAllNodesWithContentDescription("Camera on").assertCountEquals(2)

        // The sound goes where the user picks among the outputs the phone offers.
        compose.onNodeWithContentDescription("Audio output").performScrollTo().performClick()
        listOf("Phone", "Speaker", "Headphones").forEach { waitForText(it) }
        waitForText("robolectric") // a Bluetooth device shows its own name
        press("Speaker")
        // The chosen output becomes the speaker.
        await { Phone.audioOutput(activity)?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

        // With both videos shown the panel runs past the small test window: the button's action.
        compose.onNodeWithTag("voice-leave").performSemanticsAction(SemanticsActions.OnClick)
        await { voice.value.channel == null }
        // After alice leaves, only bob is left in Lobby.
        assertEquals(listOf(bob.id), server.voiceMembers(lobby))
    }

    @Test
    fun theOwnerMovesAndKicksAMemberFromTheParticipantMenu() {
        val bobDevice = remote(bob)
        bobDevice.joinVoice(lobby)
        openChannel("Room", 0)
        // As owner of Room, alice gets a controls menu on bob's row.
        await { reveal(androidx.compose.ui.test.hasContentDescription("Controls for Bob")) }
        compose.onNodeWithContentDescription("Controls for Bob").performScrollTo().performClick()
        press("Move to Stage")
        await { bobDevice.received("voice:moved") != null }
        val moved = bobDevice.received("voice:moved")!!
        // Bob is told to go to Stage, and Lobby is left empty on the server.
        assertEquals(stage, moved["toChannelId"]!!.jsonPrimitive.content)
        assertTrue(server.voiceMembers(lobby).isEmpty())

        // A move only tells bob where to go; he joins Stage himself.
        bobDevice.joinVoice(stage)
        // Lobby's button now hides its panel; the other one selects Stage.
        select(0)
        await { reveal(androidx.compose.ui.test.hasContentDescription("Controls for Bob")) }
        compose.onNodeWithContentDescription("Controls for Bob").performScrollTo().performClick()
        press("Remove from channel")
        // Kicking sends bob voice:kicked and clears Stage on the server.
        await { bobDevice.received("voice:kicked") != null && server.voiceMembers(stage).isEmpty() }
    }

    @Test
    fun aMemberMovedOrKickedByTheOwnerFollows() {
        val bobDevice = remote(bob)
        signIn("alice")
        // No camera permission is needed here, since no video is sent.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Joins through the view model directly, without the screen.
        viewModel<VoiceViewModel>().join(bobsRoom, Channel(bobsLobby, "Hall"))
        await { voice.value.joined }

        // Bob owns Bob's room, so his move request is acknowledged with ok=true.
        assertEquals(JsonPrimitive(true), bobDevice.ack("voice:move") {
            put("userId", alice.id); put("fromChannelId", bobsLobby); put("toChannelId", bobsStage)
        }["ok"])
        // The app follows the move to Corner on its own, and the server counts alice there.
        await { voice.value.joined && voice.value.channel?.id == bobsStage }
        assertEquals(listOf(alice.id), server.voiceMembers(bobsStage))

        // Bob joins so that the app has a peer connected before the moderation steps.
        bobDevice.joinVoice(bobsStage)
        await { voice.value.connectedPeers == 1 }
        bobDevice.ack("voice:moderate") { put("userId", alice.id); put("channelId", bobsStage); put("action", "mute") }
        // A moderator's mute shows as forceMuted. A kick clears the channel and sets the kicked
        // error.
        await { voice.value.forceMuted }
        bobDevice.ack("voice:moderate") { put("userId", alice.id); put("channelId", bobsStage); put("action", "kick") }
        await { voice.value.channel == null && voice.value.error == VoiceViewModel.ERROR_KICKED }
        assertEquals(listOf(bob.id), server.voiceMembers(bobsStage))
    }

    @Test
    fun sharedMusicAndWatchTogetherReachTheOtherMember() {
        val bobDevice = remote(bob)
        bobDevice.joinVoice(lobby)
        openChannel("Room", 0)
        compose.onNodeWithTag("voice-join").performScrollTo().performClick()
        // Alice joins with bob already there, so both sides receive the shared states.
        await { voice.value.joined }

        // The host starts a track from the music library.
        compose.onNodeWithTag("voice-music").performScrollTo().performClick()
        compose.onNodeWithTag("voice-music-choose").performScrollTo().performClick()
        press("Shared Song")
        await { bobDevice.received("voice-music:state") != null }
        val music = bobDevice.received("voice-music:state")!!
        // Alice, who started the track, is named as host; the title comes from the seeded library
        // track.
        assertEquals(alice.id, music["hostId"]!!.jsonPrimitive.content)
        assertEquals("Shared Song", music["track"]!!.jsonObject["title"]!!.jsonPrimitive.content)
        // A listener's suggestion is reviewed by the host.
        bobDevice.emit("voice-music:suggest") {
            // A listener's suggestion of a track with a relative media path.
            put("channelId", lobby)
            put("track", kotlinx.serialization.json.buildJsonObject { put("id", "t2"); put("title", "Bob's Pick"); put("audioUrl", "/api/media/file/b/t2/pick.mp3") })
        }
        waitForText("Bob's Pick")
        compose.onNodeWithContentDescription("Accept").performScrollTo().performClick()
        // Once accepted, the suggestion sits in the queue: the next state bob gets has exactly one
        // queued entry.
        await { bobDevice.received("voice-music:state") { (it["queue"] as JsonArray).size == 1 } != null }
        compose.onNodeWithTag("voice-music-stop").performScrollTo().performClick()
        // Stopping reaches bob as voice-music:stop and clears the app's music state.
        await { bobDevice.received("voice-music:stop") != null && voice.value.music == null }

        // Watching together from a link: the other member gets the state, then the pause.
        compose.onNodeWithTag("voice-watch").performScrollTo().performClick()
        // The video id is taken from the pasted link and sent to bob as videoId.
        compose.onNodeWithTag("voice-watch-url").performTextInput("https://www.youtube.com/watch?v=dQw4w9WgXcQ")
        compose.onNodeWithTag("voice-watch-start").performScrollTo().performClick()
        await { bobDevice.received("watch:state") != null }
        val watch = bobDevice.received("watch:state")!!
        assertEquals("dQw4w9WgXcQ", watch["videoId"]!!.jsonPrimitive.content)
        assertEquals(alice.id, watch["hostId"]!!.jsonPrimitive.content)
        // The playback button pauses, and bob receives a state with paused=true.
        compose.onNodeWithTag("voice-watch-playback").performScrollTo().performClick()
        await { bobDevice.received("watch:state") { it["paused"] == JsonPrimitive(true) } != null }
        compose.onNodeWithTag("voice-watch-stop").performScrollTo().performClick()
        await { bobDevice.received("watch:stop") != null && voice.value.watch == null }
    }

    /**
     * Lists the userIds of a roster event's participants array. It throws if the event lacks that
     * array.
     */
    private fun JsonObject.users() = (this["participants"] as JsonArray).map { it.jsonObject["userId"]!!.jsonPrimitive.content }
}
