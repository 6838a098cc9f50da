/*
 * Runs whole direct calls between the signed-in app and RemoteDevice peers on the stub server. It
 * drives the call screen by content descriptions and checks both the app's call state and the
 * events each remote device received. Seed makes three accounts and a direct chat for each pair.
 * Each test signs in as one account, opens a RemoteDevice for another and waits on signalling
 * events such as call:invite, call:offer and call:end. StartedServices.deliver runs before each
 * test; after it, release closes every remote device opened through remote and stops the started
 * services. The call getter looks up the view model's call object afresh on each read.
 */
package ru.welvetec.android.ui.call

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraMetadata
import android.media.AudioDeviceInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.PeerConnection
import ru.welvetec.android.AppTest
import ru.welvetec.stub.Account
import ru.welvetec.stub.activeCalls
import ru.welvetec.stub.host.StartedServices

/**
 * Direct calls between the app's account and another account's device (a [RemoteDevice]) through
 * the stub server: the call screen of the app's own graph, DirectCallSession and DirectCallService,
 * WebRTC on the stand-in engine. Accounts are created in order, so alice < bob < carol by id.
 */
@Config(qualifiers = "w411dp-h891dp")
class DirectCallTest : AppTest() {
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var carol: Account
    private lateinit var aliceBob: String
    private lateinit var aliceCarol: String
    private lateinit var bobCarol: String
    private val remotes = ArrayList<RemoteDevice>()

    override fun seed() {
        server.verbose = true
        alice = account("alice", "Alice")
        bob = account("bob", "Bob")
        carol = account("carol", "Carol")
        // One chat per pair, so Bob and Carol can be in their own call while the app dials Bob in
        // the busy test.
        aliceBob = server.createDirectChat(alice, bob)
        aliceCarol = server.createDirectChat(alice, carol)
        bobCarol = server.createDirectChat(bob, carol)
    }

    /** Reports a failure at once, before the activity closes. */
    @get:Rule(order = 1)
    val report = object : TestWatcher() {
        override fun failed(e: Throwable, description: Description) {
            // The state read is wrapped in runCatching so the report cannot throw and hide the
            // failure it reports.
            System.err.println("FAILED ${description.methodName}: call=${runCatching { call.state.value }.getOrNull()}")
            e.printStackTrace()
        }
    }

    @After
    fun release() {
        remotes.forEach { it.close() }
        StartedServices.stopAll()
    }

    /**
     * Looked up on each access, so it follows whichever DirectCallViewModel the current activity
     * gives.
     */
    private val call get() = viewModel<DirectCallViewModel>().call

    @Before
    fun services() = StartedServices.deliver(activity.application)

    /**
     * Every device is kept in remotes so release can close it after the test.
     */
    private fun remote(account: Account) = RemoteDevice(server, account).also { remotes += it }

    /**
     * Call signalling takes several round trips, so waits default to 20 seconds.
     */
    private fun await(timeoutMillis: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMillis, condition)

    /**
     * Microphone, camera and notification permissions, granted after sign-in and before any call
     * is placed.
     */
    private fun grantCallPermissions() = shadowOf(activity.application).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * Reads the stub chat's live messages while holding server.lock, leaving out deleted ones, and
     * returns their content.
     */
    private fun messages(chatId: String): List<String> =
        synchronized(server.lock) { server.chats.getValue(chatId).messages.filter { !it.deleted }.map { it.content } }

    @Test
    fun aCallFromTheChatHeaderRingsIsAnsweredNegotiatesConnectsAndIsHungUp() {
        signIn("alice")
        grantCallPermissions()
        val bobDevice = remote(bob)
        waitForText("Bob").performClick()
        compose.onNodeWithContentDescription("Call").performClick()

        await { bobDevice.received("call:invite") != null }
        val invite = bobDevice.received("call:invite")!!
        assertEquals(alice.id, invite["fromUserId"]!!.jsonPrimitive.content)
        // A call from the chat header starts as audio only.
        assertEquals(false, invite["video"]!!.jsonPrimitive.boolean)
        waitForText("Calling…")
        assertEquals(CallPhase.Dialing, call.state.value!!.phase)

        // Bob answers; alice has the lower id, so the app makes the offer.
        bobDevice.acceptCall(aliceBob, alice.id)
        await { bobDevice.received("call:offer") != null }
        await { call.state.value?.phase == CallPhase.Connected }
        // Bob's own peer connection reports CONNECTED, so the media link is checked on both sides,
        // not only the app's phase.
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, bobDevice.connection(aliceBob)!!.connectionState())
        waitForText("Call in progress")

        compose.onNodeWithContentDescription("Mute").performClick()
        // Mute reaches the peer as a call:state event with muted true.
        await { bobDevice.received("call:state") { it["muted"] == JsonPrimitive(true) } != null }

        compose.onNodeWithContentDescription("Hang up").performClick()
        await { bobDevice.received("call:end") != null && call.state.value == null }
        // The caller leaves the call notice in the chat.
        await { messages(aliceBob).any { it.startsWith("mw:call:audio:completed:") } }
        // After the hang-up the server holds no active call.
        assertTrue(server.activeCalls().isEmpty())
    }

    @Test
    fun inACallTheSoundGoesToTheSpeakerAndTheCameraUpgradesItToVideo() {
        // The phone has an earpiece and a speaker, a back and a front camera.
        Phone.audioOutputs(activity, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        Phone.cameras(activity, CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT)
        signIn("alice")
        grantCallPermissions()
        val bobDevice = remote(bob)
        waitForText("Bob").performClick()
        compose.onNodeWithContentDescription("Call").performClick()
        await { bobDevice.received("call:invite") != null }
        bobDevice.acceptCall(aliceBob, alice.id)
        await { call.state.value?.phase == CallPhase.Connected }
        // Before the upgrade Bob receives only an audio track.
        assertEquals(listOf("audio"), bobDevice.receivedTracks(aliceBob))

        compose.onNodeWithContentDescription("Audio output").performClick()
        waitForText("Speaker").performClick()
        // The chosen output is checked on the phone's routing, not on the menu.
        await { Phone.audioOutput(activity)?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

        // The camera joins the call: the app offers its track to the peer.
        compose.onNodeWithContentDescription("Switch to video call").performClick()
        // The video track is added to the same connection, so Bob now has audio then video.
        await { bobDevice.receivedTracks(aliceBob) == listOf("audio", "video") }
        await { bobDevice.received("call:state") { it["camera"] == JsonPrimitive(true) } != null }
        assertTrue(call.state.value!!.video)
        compose.onNodeWithContentDescription("Switch camera").performClick()
        compose.onNodeWithContentDescription("Camera").performClick()
        await { bobDevice.received("call:state") { it["camera"] == JsonPrimitive(false) } != null }
        // The camera control leaves localVideo present but disabled.
        assertEquals(false, call.state.value!!.localVideo!!.enabled())
    }

    @Test
    fun theScreenIsSharedAndThePeersSharedScreenIsWatched() {
        signIn("alice")
        grantCallPermissions()
        val bobDevice = remote(bob)
        waitForText("Bob").performClick()
        compose.onNodeWithContentDescription("Call").performClick()
        await { bobDevice.received("call:invite") != null }
        bobDevice.acceptCall(aliceBob, alice.id)
        await { call.state.value?.phase == CallPhase.Connected }

        // The app shares its screen once the user consents.
        waitForText("Share screen").performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The screen-capture consent activity is answered with RESULT_OK and an empty intent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // The peer learns of the share through screen:sources naming alice as the only owner,
        // before the new video track arrives.
        await { bobDevice.received("screen:sources") { it.sourceOwners() == listOf(alice.id) } != null }
        await { bobDevice.receivedTracks(aliceBob) == listOf("audio", "video") }
        waitForText("Stop sharing").performClick()
        // Stopping sends an empty source list and clears localShareId.
        await { bobDevice.received("screen:sources") { it.sourceOwners().isEmpty() } != null && call.state.value!!.localShareId == null }
        // The app's renegotiation for the stopped share ends before the peer offers (no glare).
        await { call.pc?.signalingState() == org.webrtc.PeerConnection.SignalingState.STABLE }

        // The peer shares: the app shows the shared screen.
        bobDevice.shareScreen(aliceBob, "s1")
        await { call.state.value?.remoteShareVideo != null }
        // The remote share is known by the source and stream ids the peer published.
        assertEquals(CallScreenSource("s1", "screen-s1"), call.state.value!!.remoteShare)
        waitForText("Sharing screen")
    }

    private fun kotlinx.serialization.json.JsonObject.sourceOwners() =
        (this["sources"] as kotlinx.serialization.json.JsonArray).map { it.jsonObject["ownerId"]!!.jsonPrimitive.content }

    @Test
    fun anIncomingCallIsAnsweredFromItsNotificationAndTheLowerIdOffers() {
        signIn("bob")
        grantCallPermissions()
        val aliceDevice = remote(alice)
        // The server's reply to alice's invite carries ok true.
        val ack = aliceDevice.ack("call:invite") { put("chatId", aliceBob); put("video", false) }
        assertEquals(JsonPrimitive(true), ack["ok"])

        await { call.state.value?.phase == CallPhase.Incoming }
        waitForText("Incoming call")
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Ringing posts a notification of the call category.
        await { notifications.allNotifications.any { it.category == android.app.Notification.CATEGORY_CALL } }
        // The notification's answer action opens the app with welvetec-call://answer/<call>.
        val answer = Intent(activity, activity.javaClass).setData(android.net.Uri.parse("welvetec-call://answer/${call.key}"))
        val started = activity.intent
        // onNewIntent is called by reflection with the answer link, the same intent the
        // notification action would deliver.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, answer))
        // ActivityScenario follows its activity by the intent it was started with.
        activity.intent = started

        // Answering tells the caller with call:ready.
        await { aliceDevice.received("call:ready") != null }
        // Alice's id is the lower one: her device offers and the app answers.
        aliceDevice.offerCall(aliceBob, bob.id)
        await { aliceDevice.received("call:answer") != null }
        await { call.state.value?.phase == CallPhase.Connected }
        // The app never offered, since bob's id is the higher one.
        assertTrue(aliceDevice.received("call:offer") == null)

        // The peer hangs up.
        aliceDevice.emit("call:end") { put("chatId", aliceBob); put("toUserId", bob.id) }
        await { call.state.value == null }
    }

    @Test
    fun declinedCallsEndOnBothSides() {
        signIn("alice")
        grantCallPermissions()
        val bobDevice = remote(bob)
        // Bob declines the app's call.
        waitForText("Bob").performClick()
        compose.onNodeWithContentDescription("Call").performClick()
        await { bobDevice.received("call:invite") != null }
        bobDevice.emit("call:reject") { put("chatId", aliceBob); put("toUserId", alice.id) }
        // A reject ends the app's outgoing call with a toast, and the app, as caller, leaves a
        // declined notice in the chat.
        await { ShadowToast.getTextOfLatestToast() == "Call declined" && call.state.value == null }
        await { messages(aliceBob).any { it.startsWith("mw:call:audio:declined:") } }

        // The app declines Bob's call.
        bobDevice.ack("call:invite") { put("chatId", aliceBob) }
        await { call.state.value?.phase == CallPhase.Incoming }
        compose.onNodeWithContentDescription("Decline").performClick()
        // Declining sends call:reject back to Bob.
        await { bobDevice.received("call:reject") != null && call.state.value == null }
    }

    @Test
    fun aBusyCalleeEndsTheCall() {
        signIn("alice")
        grantCallPermissions()
        // Bob is in a call with Carol: the server answers the app's call with busy.
        val bobDevice = remote(bob)
        val carolDevice = remote(carol)
        carolDevice.ack("call:invite") { put("chatId", bobCarol) }
        bobDevice.acceptCall(bobCarol, carol.id)
        // The app dials only once the server marks Bob and Carol's call active.
        await { server.activeCalls()[bobCarol] == "active" }
        waitForText("Bob").performClick()
        compose.onNodeWithContentDescription("Call").performClick()
        await { ShadowToast.getTextOfLatestToast() == "The user is busy" && call.state.value == null }
        // Bob's device got no invite from alice, so the busy reply came from the server.
        assertNull(bobDevice.received("call:invite") { it["fromUserId"] == JsonPrimitive(alice.id) })

        // While the app rings for Bob, the app answers Carol's call with busy.
        bobDevice.emit("call:end") { put("chatId", bobCarol); put("toUserId", carol.id) }
        // Once Bob ends his call the server has none left, so Bob can ring the app.
        await { server.activeCalls().isEmpty() }
        bobDevice.ack("call:invite") { put("chatId", aliceBob) }
        await { call.state.value?.phase == CallPhase.Incoming }
        carolDevice.ack("call:invite") { put("chatId", aliceCarol) }
        await { carolDevice.received("call:busy") != null }
        // Carol's invite does not replace the ringing call: the state still holds the chat with
        // Bob.
        assertEquals(aliceBob, call.state.value!!.chatId)
    }

    @Test
    fun aCallRingingBeforeSignInRingsAfterItAndEndsWhenTheCallerHangsUp() {
        val bobDevice = remote(bob)
        // The invite goes out before the app is signed in.
        bobDevice.ack("call:invite") { put("chatId", aliceBob) }
        // The app connects after the invite: it asks for the call state and rings.
        signIn("alice")
        await { call.state.value?.phase == CallPhase.Incoming }
        // The ringing call's peer is Bob.
        assertEquals(bob.id, call.state.value!!.peer.id)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.isNotEmpty() }

        bobDevice.emit("call:end") { put("chatId", aliceBob); put("toUserId", alice.id) }
        // When the caller ends, both the call state and every notification clear.
        await { call.state.value == null && notifications.allNotifications.isEmpty() }
    }
}
