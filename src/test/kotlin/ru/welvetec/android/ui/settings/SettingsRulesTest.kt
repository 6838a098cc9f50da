/*
 * Runs the settings screen end to end under Compose tests, signed in as alice against a stub
 * server seeded with alice and bob. Each test signs in, opens the screen through its "Settings"
 * description, then acts either through the small UI helpers below or directly on
 * SettingsViewModel. It checks the outcome in one of four places: the server's stored account, the
 * app's preference flow, the latest toast, or which texts the list shows. Every helper scrolls a
 * scrollable list to its text first, so rows off screen are reached before they are clicked or
 * looked for. Stopping and starting the server stands for refused saves and for being offline.
 */
package ru.welvetec.android.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.welvetec.android.AppTest
import ru.welvetec.core.data.SessionState

/** Rules and error paths of the settings screen, through the app's graph against the stub server. */
class SettingsRulesTest : AppTest() {
    /**
     * Both accounts exist before the app starts. Bob is there so the username test has a name that
     * is already taken.
     */
    override fun seed() {
        account("alice", "Alice")
        account("bob", "Bob")
    }

    /**
     * Resolved on first use inside a test, after seed has made the account. The !! fails the test
     * at once if the server has no such account. Assertions read this server-side object, so they
     * see what was actually stored rather than the app's local copy.
     */
    private val alice by lazy { server.account("alice")!! }
    /**
     * A getter, not a stored value, so each use asks viewModel again. That matters after the
     * activity is recreated.
     */
    private val model get() = viewModel<SettingsViewModel>()

    /**
     * Signs in once the app has settled its stored session: the sign-in blocks the main thread,
     * where a restore still running (with tokens an earlier test left in the DataStore) resumes.
     */
    private fun signInAlice() {
        waitUntil { activity.session.state.value != SessionState.Unknown }
        signIn("alice")
    }

    /**
     * With a null section the test stays on the top-level list. Otherwise it clicks the entry with
     * that text, such as "Notifications", "Devices" or the account row "Alice".
     */
    private fun openSettings(section: String? = null) {
        signInAlice()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The search field's label marks that the settings screen is showing.
        waitForText("Search settings")
        if (section != null) click(section)
    }

    private fun scrollTo(text: String) {
        // Uses the first scrollable container. performScrollToNode throws when no child matches,
        // which lets callers treat a failure as "not present".
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    }

    /** Clicks by the click action: the floating tab bar covers the end of the list. */
    private fun click(text: String, index: Int = 0) {
        // A failed scroll is ignored here: the node may already be on screen. The click on the
        // next line still fails if no node has the text.
        runCatching { scrollTo(text) }
        // index picks among nodes that share the same text. The default, 0, takes the first match.
        compose.onAllNodes(hasText(text))[index].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /**
     * False as soon as the scroll fails, because && short-circuits. That is how a row the current
     * query filters out, such as "Notes" on a blank query, reads as absent. The unmerged tree is
     * searched so that text inside a merged row or button is found too.
     */
    private fun shown(text: String): Boolean = runCatching { scrollTo(text) }.isSuccess &&
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun search(query: String) {
        // onNode expects exactly one text field on the screen. The replacement overwrites the
        // whole query, so each search starts from an empty field instead of appending to the last
        // one.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        settle()
    }

    @Test
    fun searchMatchesTitlesDescriptionsAndKeywordsIgnoringCaseAndSpaces() {
        openSettings()
        // Blank: every section, the notes shortcut only for a query.
        assertTrue(shown("Performance"))
        assertFalse(shown("Notes"))
        // The padding and capitals are there on purpose: they must still match the keyword "push".
        search("  PUSH ")
        // Audio's keyword finds the page Stickers shares with it.
        assertTrue(shown("Stickers"))
        assertFalse(shown("Notifications"))
        // Replacing the query narrows the list to Performance alone; the audio page that "push"
        // found drops out.
        search("battery")
        assertTrue(shown("Performance"))
        assertFalse(shown("Stickers"))
        // "template" reaches the notes shortcut, so the empty-result text must not show.
        search("template")
        assertTrue(shown("Notes"))
        assertFalse(shown("Nothing found"))
    }

    @Test
    fun theOpenSectionOutlivesRecreationWhileTheSearchStartsAgain() {
        openSettings()
        // The section is opened from a filtered list, so the search has a query when the activity
        // is rebuilt.
        search("privacy")
        click("Privacy")
        // Destroys and rebuilds the activity. The Privacy row text below shows the open section
        // survived.
        compose.activityRule.scenario.recreate()
        waitForText("Invites by link only")
        // Going back lands on the top-level list. There Performance shows again, which only
        // happens with the search query cleared.
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Search settings")
        assertTrue(shown("Performance"))
    }

    @Test
    fun aSaveTheServerRefusesIsRolledBackAndTold() {
        openSettings("Notifications")
        // With the server down, the next write fails.
        server.stop()
        // The click flips the sound switch in the UI. The assertion below expects notifSound to be
        // true after the failed save, so the flip must have been undone.
        click("Sound")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Couldn't save the settings" }
        assertTrue(activity.settings.prefs.value.notifSound)
    }

    @Test
    fun offlineTheSectionsSaySoAndTheDevicesCanBeLoadedAgain() {
        signInAlice()
        // Stopping before the screen opens means the devices page loads offline from the start.
        server.stop()
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Search settings")
        click("Devices")
        waitForText("Devices can't be loaded offline")
        assertTrue(shown("You're offline. Changes will be saved later."))
        // Retry only works once the server is back. The "This device" row then replaces the error,
        // and the offline banner goes.
        server.start()
        click("Retry")
        waitForText("This device")
        assertFalse(shown("You're offline. Changes will be saved later."))
    }

    @Test
    fun writesKeepDependentKeysTogetherAndUnknownRulesAreRefused() {
        openSettings()
        // Calls the view model directly, without the UI, and waits on the server account's
        // settings map to see the write land.
        model.setCompact(true)
        waitUntil { alice.settings["compact"] == true }
        // No density was stored yet: the current one goes along with compact mode.
        assertEquals("normal", alice.settings["msgDensity"])
        // theme "system" must carry themeAuto=true with it, and wallpaper "plain" must carry
        // chatPattern=false.
        model.setTheme("system")
        model.setWallpaper("plain")
        waitUntil { alice.settings["theme"] == "system" && alice.settings["wallpaper"] == "plain" }
        assertEquals(true, alice.settings["themeAuto"])
        assertEquals(false, alice.settings["chatPattern"])
        // privacyEmail and privacyCalls are keys the rules do not know. The last line asserts
        // neither is ever stored.
        model.setPrivacy("privacyEmail", "nobody")
        model.setPrivacy("privacyCalls", "friends")
        // 200 is asked for, but the server ends up holding the string "120". Waiting on this last
        // write is the point after which the two privacy writes before it are expected to have
        // been handled.
        model.setUiScale(200)
        waitUntil { alice.settings["uiScale"] == "120" }
        assertFalse(alice.settings.containsKey("privacyEmail") || alice.settings.containsKey("privacyCalls"))
    }

    @Test
    fun aTakenUsernameIsRefusedAndAShortOneCannotBeSaved() {
        openSettings("Alice")
        waitForText("Display name")
        // The second field with a set-text action; the test treats it as the username.
        val username = compose.onAllNodes(hasSetTextAction())[1]
        // A two-character name keeps Save disabled, so nothing is sent.
        username.performTextReplacement("ab")
        scrollTo("Save")
        compose.onAllNodes(hasText("Save"))[0].assertIsNotEnabled()
        // "bob" belongs to the other seeded account. The server refuses it, and alice keeps her
        // username.
        username.performTextReplacement("bob")
        click("Save")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Couldn't save the settings" }
        assertEquals("alice", alice.username)
    }

    @Test
    fun thisDeviceAndDevicesNotListedAreNeverRevoked() {
        // A second device of alice is issued before the screen opens, so the list shows two
        // devices.
        val other = server.issueTokens(alice, "Firefox on Linux")
        openSettings("Devices")
        waitForText("Firefox on Linux")
        // single fails unless exactly one listed device is marked current.
        val own = model.observe().value.devices.single { it.current }.id
        model.revoke(own)
        // An id that none of the listed devices has.
        model.revoke("ffffffffffffffffffffffff")
        settle()
        // Both the current device and the other one must still be on the server, and alice must
        // stay signed in.
        assertTrue(server.devices.keys.containsAll(listOf(own, other.deviceId)))
        assertTrue(activity.session.state.value is SessionState.SignedIn)
    }

    @Test
    fun aWallpaperPhotoMustBeAnImageAndFitTheStoreLimit() {
        openSettings("Appearance")
        click("Chat")
        click("Add photo")
        val shadow = shadowOf(activity)
        // A file with a .gif name and ten zero bytes, handed back as the picker's result for the
        // request the screen started.
        val gif = File(activity.cacheDir, "anim.gif").apply { writeBytes(ByteArray(10)) }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gif)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Use a JPEG, PNG or WebP image" }
        assertNull(activity.settings.prefs.value.photoWallpaper)
        // The store keeps photos of 1 byte to 3 MiB.
        fun store(size: Int) = runCatching {
            // runBlocking waits for the suspending save. runCatching turns a thrown refusal into
            // false.
            runBlocking { activity.settings.savePhotoWallpaper(File(activity.cacheDir, "w$size.jpg").apply { writeBytes(ByteArray(size)) }) }
        }.isSuccess
        // 3 * 1024 * 1024 is 3145728 bytes. The expected results are: 0 bytes refused, 3145729
        // refused, 3145728 accepted.
        assertEquals(listOf(false, false, true), listOf(store(0), store(3 * 1024 * 1024 + 1), store(3 * 1024 * 1024)))
        // The one accepted photo also switches the photo wallpaper on.
        assertTrue(activity.settings.prefs.value.photoWallpaperEnabled)
    }
}
