/*
 * Drives the app shell under Robolectric in a phone-sized configuration, against a stub where bob
 * has already written to alice and alice's stored settings ask for a light theme at 120 percent
 * scale. Each test signs alice in and checks one area: the main screen surviving recreation, tab
 * switching with back and edge-swipe closing, the connection banner, launcher shortcuts, incoming
 * intents, and the app language. Intents reach the running activity through deliver, which calls
 * onNewIntent on the scenario's activity and then settles. The has, click and clickText helpers
 * search the unmerged semantics tree; the two click helpers act on the first match.
 */
package ru.welvetec.android

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.welvetec.android.ui.music.MusicPlaybackService
import ru.welvetec.android.ui.voice.VoiceNavigation
import ru.welvetec.core.data.SessionState
import ru.welvetec.stub.Invite

/** The shell: start, tabs and navigation, the connection banner, shortcuts, intents, language. */
@Config(qualifiers = "w411dp-h891dp") // a phone: the settings dashboard shows its groups
class ShellTest : AppTest() {
    /**
     * Set by seed, which AppTest runs before the activity exists, and used later to build the
     * message link.
     */
    private var chatId = ""

    override fun seed() {
        val alice = account("alice", "Alice")
        val bob = account("bob", "Bob")
        chatId = server.createDirectChat(alice, bob)
        server.sendMessage(bob, chatId, "hello from bob")
        // Alice's appearance settings as another device left them.
        alice.settings["theme"] = "light"
        alice.settings["uiScale"] = "120"
    }

    /**
     * Hands the intent to the live activity the way the system does for a running activity, then
     * lets the app process it.
     */
    private fun deliver(intent: Intent) {
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        settle()
    }

    private fun mainIntent(action: String) = Intent(action).setClassName(activity, MainActivity::class.java.name)

    /**
     * Checks once without waiting, so callers that expect a change wrap it in waitUntil.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(description: String) = compose.onAllNodes(hasContentDescription(description), useUnmergedTree = true)[0].performClick()

    private fun clickText(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].performClick()

    @Test
    fun startShowsTheMainScreenWithTheAccountsThemeAndScaleAndRestoresItOnRecreate() {
        waitForText("Sign in to your account")
        signIn("alice")
        val preview = waitForText("hello from bob")
        // The account's theme reaches the system bars: transparent, with dark icons for light.
        waitUntil { WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars }
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        val base = activity.resources.displayMetrics.density
        // A uiScale of 120 means composed nodes should see 1.2 times the display density: a base
        // of 2.625 must give 3.15, within 0.01.
        assertEquals(base * 1.2f, preview.fetchSemanticsNode().layoutInfo.density.density, 0.01f)

        // Recreation must keep the signed-in session: the preview shows again and the sign-in
        // screen does not return.
        compose.activityRule.scenario.recreate()
        settle()
        waitForText("hello from bob")
        assertFalse(has("Sign in to your account"))
    }

    /** The host binds the music player's session service as the system would (no player runs here). */
    private fun hostBindsThePlayerService() =
        shadowOf(activity.application).setComponentNameAndServiceForBindService(ComponentName(activity, MusicPlaybackService::class.java), null)

    @Test
    fun tabsAndScreensOpenAndCloseByButtonAndSwipeKeepingTheTabsState() {
        signIn("alice")
        waitForText("Bob")
        // Registered before the Music tab opens, so that tab's bind to the player's session
        // service gets an answer.
        hostBindsThePlayerService()
        // The chat list's search stays open across a tab switch.
        click("Search chats")
        waitForText("Everywhere")
        click("Music")
        waitForText("Library")
        click("Settings")
        waitForText("Appearance")
        click("Chats")
        // The open search surviving the round trip through Music and Settings shows that the tab
        // kept its state; the next click closes the search.
        waitForText("Everywhere")
        click("Search chats")

        clickText("Bob")
        waitForText("hello from bob")
        assertFalse(has("Everywhere"))
        // Back closes the chat.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
        // The chat screen's Message text going away marks the chat as closed.
        waitUntil { !has("Message") }

        // Swipe from the left edge closes it too.
        clickText("Bob")
        waitForText("hello from bob")
        compose.onRoot().performTouchInput {
            // The gesture starts 4 px from the left edge at mid height and runs to 90 percent of
            // the width over 300 ms.
            swipe(Offset(4f, centerY), Offset(width * 0.9f, centerY), durationMillis = 300)
        }
        settle()
        waitUntil { !has("Message") }
        waitForText("Bob")
    }

    @Test
    fun theConnectionBannerShowsOfflineReconnectingAndServerUnavailable() {
        signIn("alice")
        waitForText("Bob")
        assertFalse(has("No connection"))
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        // Every registered network callback is told that the active network is lost, as the system
        // would report it.
        shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(network) }
        waitForText("No connection")

        // Reuses the @Before step to bring the network back up and settle.
        online()
        waitUntil { !has("No connection") }
        // With the network up but the stub stopped, the banner must change to Reconnecting
        // instead.
        server.stop()
        waitForText("Reconnecting", timeoutMillis = 20_000)
        // Opened again while the server is down, the app's sync fails and says so.
        ActivityScenario.launch<MainActivity>(mainIntent(Intent.ACTION_MAIN)).use {
            waitForText("Server unavailable", timeoutMillis = 20_000)
            server.start()
            waitUntil(30_000) { !has("Server unavailable") && !has("Reconnecting") }
        }
    }

    @Test
    fun launcherShortcutsArePublishedAndOpenTheirScreens() {
        signIn("alice")
        waitForText("Bob")
        hostBindsThePlayerService()
        // Sorting by rank fixes the indices: 0 is new-chat, 1 is saved, 2 is notes and 3 is music.
        val shortcuts = activity.getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.rank }
        assertEquals(listOf("new-chat", "saved", "notes", "music"), shortcuts.map { it.id })

        deliver(shortcuts[1].intent)
        waitForText("Notes") // the saved chat, with its Notes tab
        deliver(shortcuts[3].intent)
        waitForText("Library")
        deliver(shortcuts[0].intent)
        waitForText("Search people")
    }

    @Test
    fun intentsOpenTheirDestinationsWhileRunningAndOnLaunch() {
        signIn("alice")
        waitForText("Bob")
        hostBindsThePlayerService()
        deliver(mainIntent("ru.welvetec.android.OPEN_MUSIC_PLAYER"))
        waitForText("Library")
        click("Chats")
        // account returns the existing account, since it looks the name up before creating one.
        val self = account("alice").id
        // The link is built from alice's id, the chat id, a message id of m and the action itself.
        deliver(
            mainIntent("ru.welvetec.android.OPEN_MESSAGE")
                .setData(ru.welvetec.android.notifications.MessageDestination(self, chatId, "m").uri("ru.welvetec.android.OPEN_MESSAGE")),
        )
        waitForText("hello from bob")

        // A share opens the picker over whatever is shown.
        deliver(mainIntent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
        waitForText("Find a chat")
        clickText("Saved messages")
        clickText("Send")
        // Stub state is read under server.lock, because the stub changes it on its own threads
        // while the test polls.
        waitUntil { synchronized(server.lock) { server.chats.values.any { it.saved && it.messages.any { m -> m.content == "look at this" } } } }

        // alice is not a member of this group, and the invite token stays valid for 600 seconds.
        val group = server.createGroup(account("bob"), "Hikers", listOf(account("carol")))
        synchronized(server.lock) {
            server.invites["tok123"] = Invite("tok123", group, account("bob").id, Instant.now().plusSeconds(600))
        }
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/invite/tok123")))
        waitForText("Hikers")
        // The invite preview counts bob and carol.
        waitForText("2 members")
        clickText("Join")
        // Joining must end with alice listed among the group's members on the stub.
        waitUntil { synchronized(server.lock) { server.chats[group]!!.members.containsKey(account("alice").id) } }

        // On launch: a fresh activity handles the same kinds of intent.
        val generation = activity.session.generation
        ActivityScenario.launch<MainActivity>(
            mainIntent(VoiceNavigation.ACTION_OPEN_VOICE)
                .putExtra(VoiceNavigation.CHAT_ID, group).putExtra(VoiceNavigation.CHANNEL_ID, "none")
                .putExtra(VoiceNavigation.OWNER, self).putExtra(VoiceNavigation.ACCOUNT_EPOCH, generation),
        ).use {
            settle()
            // The pending voice request is cleared once the app has handled it; only then is the
            // group expected on screen.
            waitUntil { VoiceNavigation.request.value == null }
            waitForText("Hikers")
        }
    }

    @Test
    fun theChosenAppLanguageIsKeptAndAppliedOnStart() {
        signIn("alice")
        click("Settings")
        compose.onNode(hasSetTextAction() and hasText("Search settings")).performTextInput("Language")
        // An exact match is required here, unlike the default substring match.
        waitForText("Language", substring = false)
        clickText("Language")
        waitForText("Russian")
        clickText("Russian")
        settle()
        // The choice must hold both right away and after recreation, with the session still signed
        // in.
        assertEquals("ru", AppLanguage.current(activity))
        compose.activityRule.scenario.recreate()
        settle()
        assertTrue(activity.session.state.value is SessionState.SignedIn)
        assertEquals("ru", AppLanguage.current(activity))
    }
}
