/*
 * Drives the settings screen end to end as alice, who has blocked bob, against the stub server,
 * with a test for each job: search, profile, notifications, appearance, photo wallpaper, stickers,
 * language, privacy, devices, sign-out, performance, data and about. Helpers open the screen after
 * the stored session settles, scroll the one scrollable list to a label and click nodes through
 * their semantics action, move sliders by SetProgress and answer the photo picker through
 * Robolectric's shadow activity. Results are checked on both sides: alice's record and settings
 * map on the stub, and the app's session, prefs and view model.
 */
package ru.welvetec.android.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Display
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import ru.welvetec.android.AppLanguage
import ru.welvetec.android.AppTest
import ru.welvetec.android.BuildConfig
import ru.welvetec.android.PerformanceMode
import ru.welvetec.android.notifications.MESSAGE_CHANNEL
import ru.welvetec.android.ui.media.VoiceRecorder
import ru.welvetec.core.data.SessionState
import ru.welvetec.stub.Account

/**
 * The jobs of the settings screen, each through the screen and the SettingsViewModel of
 * the app's graph, against the stub server.
 */
class SettingsJobsTest : AppTest() {
    private lateinit var alice: Account

    override fun seed() {
        alice = account("alice", "Alice")
        // Bob is blocked from the start, so the Privacy page has someone to unblock.
        alice.blocked += account("bob", "Bob").id
    }

    /**
     * Signs in once the app has settled its stored session: the sign-in blocks the main thread,
     * where a restore still running (with tokens an earlier test left in the DataStore) resumes.
     */
    private fun signInAlice() {
        waitUntil { activity.session.state.value != SessionState.Unknown }
        signIn("alice")
    }

    private fun openSettings(section: String? = null) {
        signInAlice()
        // The Settings tab is found by its content description; "Search settings" shows the
        // dashboard has opened.
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Search settings")
        // A section is opened by clicking its label on the dashboard, e.g. "Alice" for the
        // profile.
        if (section != null) click(section)
    }

    private fun scrollTo(text: String) {
        // Only the first scrollable node is used, and performScrollToNode fails when no child of
        // it matches.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    }

    /**
     * Clicks the [index]th node showing exactly [text] (the last one for -1: a dialog's button), by
     * its click action: the floating tab bar covers the end of the list, where a touch would land.
     */
    private fun click(text: String, index: Int = 0) {
        // A failed scroll is ignored: the label may lie outside the list, as a dialog's buttons
        // do.
        runCatching { scrollTo(text) }
        val nodes = compose.onAllNodes(hasText(text))
        // A negative index counts from the end: with two "Save" nodes, -1 becomes 2 - 1 = 1, the
        // later one.
        nodes[if (index < 0) nodes.fetchSemanticsNodes().size + index else index].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Whether the page holds [text], scrolling its list to it. */
    private fun shown(text: String): Boolean = runCatching { scrollTo(text) }.isSuccess &&
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Moves the slider labelled [label] to [value], as a drag that ends there does. */
    private fun slide(label: String, value: Float) {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription(label))
        // The value goes straight to the slider's action, e.g. 40f, which is saved below as "40".
        compose.onNode(hasContentDescription(label)).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        settle()
    }

    /** Answers the photo picker the screen opened with [file]. */
    private fun pick(file: File) {
        val shadow = shadowOf(activity)
        // The picker is the next activity started for a result; its intent is answered with
        // RESULT_OK and the file's Uri.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    private fun png(name: String): File = File(activity.cacheDir, name).also {
        // A real 64 × 48 PNG, so the app can decode what it is given.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    private fun ru.welvetec.stub.StubServer.devicesOf(account: Account) =
        devices.values.filter { it.userId == account.id }.map { it.id }

    /**
     * alice's settings as the stub stored them, not the app's local copy.
     */
    private fun saved(key: String): Any? = alice.settings[key]

    @Test
    fun theDashboardListsTheSectionsAndTheSearchFiltersThem() {
        openSettings()
        waitForText("@alice")
        assertTrue(shown("Devices"))
        // Typing "wallpaper" keeps Appearance and hides Devices; the later replacements show the
        // filter is redone on each change.
        compose.onNode(hasSetTextAction()).performTextInput("wallpaper")
        settle()
        assertTrue(shown("Appearance"))
        assertFalse(shown("Devices"))
        compose.onNode(hasSetTextAction()).performTextReplacement("notes")
        settle()
        assertTrue(shown("Notes"))
        compose.onNode(hasSetTextAction()).performTextReplacement("zzzz")
        waitForText("Nothing found")
    }

    @Test
    fun profileSavesNameUsernameBioBirthdayAndTheAvatar() {
        openSettings("Alice")
        waitForText("Display name")
        // The fields are taken by position: display name, username, then bio.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Alice Cooper")
        fields[1].performTextReplacement("alice_c")
        fields[2].performTextReplacement("Sings")
        click("Birthday")
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // Once the picker's text input is open, the date field is the last text field; the digits
        // are month, day and year without separators, stored as 1990-05-17.
        compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size.let { compose.onAllNodes(hasSetTextAction())[it - 1] }
            .performTextInput("05171990")
        // The later Save, index -1, is the date dialog's; the next click saves the profile.
        click("Save", index = -1)
        click("Save")
        waitUntil { alice.username == "alice_c" }
        assertEquals("Alice Cooper", alice.displayName)
        assertEquals("Sings", alice.bio)
        assertEquals("1990-05-17", alice.birthday)
        // The signed-in session takes the new username too, not only the stub.
        waitUntil { (activity.session.state.value as SessionState.SignedIn).user.username == "alice_c" }

        click("Change photo")
        pick(png("face.png"))
        waitUntil { alice.avatarUrl != null }
        assertTrue(alice.avatarUrl!!.startsWith("/api/media/file/${alice.id}/"))
        waitUntil { viewModel<SettingsViewModel>().observe().value.user?.avatarUrl == alice.avatarUrl }
    }

    @Test
    fun notificationsSaveSoundAndPreviewAndShowPermissionAndChannelStatus() {
        openSettings("Notifications")
        waitForText("Allow the app to show notifications")
        click("Sound")
        click("Message preview")
        // One click on each switch turns it off, and both choices reach the stub.
        waitUntil { saved("notifSound") == false && saved("notifPreview") == false }
        // The local prefs follow the saved preview choice as well.
        assertFalse(activity.settings.prefs.value.notifPreview)

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A message channel of low importance, which the screen reports as silent.
        NotificationManagerCompat.from(activity).createNotificationChannel(
            NotificationChannelCompat.Builder(MESSAGE_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Messages").build(),
        )
        // The activity is moved back to STARTED and then RESUMED, so the status shown is read
        // again with the new permission and channel.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Message notifications are silent")
    }

    @Test
    fun appearanceChoicesAreSavedAndAppliedToTheTheme() {
        openSettings("Appearance")
        click("Light")
        compose.onNodeWithContentDescription("blue").performSemanticsAction(SemanticsActions.OnClick)
        click("Chat")
        click("Grid")
        slide("Pattern opacity", 40f)
        click("Dense")
        click("Large emoji")
        slide("Message text size", 120f)
        click("Material")
        click("Glass")
        slide("Surface transparency", 30f)
        slide("Glass strength", 80f)
        click("Animations")
        click("Text")
        click("Serif")
        slide("Interface scale", 110f)
        click("Compact mode")
        waitUntil { saved("compact") == true }
        // Numeric choices are stored as strings such as "40", switches as booleans; "lang" is left
        // out of the comparison.
        assertEquals(
            mapOf(
                "theme" to "light", "themeAuto" to false, "accent" to "blue", "wallpaper" to "grid", "chatPattern" to true,
                "patternOpacity" to "40", "msgDensity" to "dense", "bigEmoji" to true, "chatTextScale" to "120",
                "surfaceMaterial" to "glass", "surfaceTransparency" to "30", "glassStrength" to "80", "motion" to false,
                "uiFont" to "serif", "uiScale" to "110", "compact" to true,
            ),
            alice.settings.filterKeys { it != "lang" },
        )
        val prefs = activity.settings.prefs.value
        // The local prefs hold the same choices, with the scale as the number 110.
        assertEquals(listOf("light", "blue", "serif", 110), listOf(prefs.theme, prefs.accent, prefs.uiFont, prefs.uiScale))
        // The light theme reached the window: dark system bar icons.
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun aPhotoWallpaperIsKeptOnTheDeviceWithItsDimAndGivesWayToAPattern() {
        openSettings("Appearance")
        click("Chat")
        click("Add photo")
        pick(png("wall.png"))
        waitForText("My photo")
        // The prefs keep the photo as a path to a file on the device.
        val photo = File(activity.settings.prefs.value.photoWallpaper!!)
        assertTrue(photo.isFile && activity.settings.prefs.value.photoWallpaperEnabled)
        slide("Dim photo", 50f)
        waitUntil { activity.settings.prefs.value.photoWallpaperDim == 50 }

        click("Aurora")
        // Choosing a pattern saves it and turns the photo off without deleting it; "My photo"
        // turns it back on.
        waitUntil { saved("wallpaper") == "aurora" && !activity.settings.prefs.value.photoWallpaperEnabled }
        click("My photo")
        waitUntil { activity.settings.prefs.value.photoWallpaperEnabled }
        click("Remove photo")
        // Removing the photo clears the path and deletes the file.
        waitUntil { activity.settings.prefs.value.photoWallpaper == null }
        assertFalse(photo.exists())
    }

    @Test
    fun stickerSizeAndNoiseSuppressionAreSavedFromTheirSharedPage() {
        openSettings("Stickers")
        click("Large")
        click("Noise suppression")
        waitUntil { saved("stickerSize") == "large" && saved("micNoiseSuppression") == false }
        waitUntil { !VoiceRecorder.noiseSuppression }
        // The flag is static and outlives this test, so it is set back to true for the tests after
        // it.
        VoiceRecorder.noiseSuppression = true
    }

    @Test
    fun theLanguageIsChosenForTheApp() {
        openSettings("Language")
        click("Russian")
        // The choice is applied at once, before the activity is recreated.
        assertEquals("ru", AppLanguage.current(activity))
        // The system recreates the activity in the app's language, as a phone does.
        waitForText("Язык", substring = false)
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Настройки", substring = false)
        listOf("Чаты", "Музыка", "Настройки").forEach { compose.onNodeWithContentDescription(it).assertExists() }
        click("Язык")
        click("English")
        assertEquals("en", AppLanguage.current(activity))
        waitForText("Language", substring = false)
        listOf("Chats", "Music", "Settings").forEach { compose.onNodeWithContentDescription(it).assertExists() }
        click("System default")
        assertEquals("", AppLanguage.current(activity))
    }

    @Test
    fun privacyRulesAreSavedAndABlockedUserIsUnblocked() {
        openSettings("Privacy")
        // Option labels repeat on the page, so indexes pick them: the first "Nobody" and the
        // fourth "My contacts", which the saved keys show to be messages and last seen.
        click("Nobody", index = 0)
        click("My contacts", index = 3)
        click("Invites by link only")
        waitUntil { saved("privacyMessages") == "nobody" && saved("privacyLastSeen") == "contacts" && saved("privacyBoardInvitesLinkOnly") == true }
        // Bob's row appears once the blocked list has loaded.
        waitUntil { shown("Bob") }
        click("Unblock")
        waitForText("You haven't blocked anyone")
        // The stub's record of alice's blocks is empty as well.
        assertTrue(alice.blocked.isEmpty())
    }

    @Test
    fun devicesAreListedOneIsRevokedAndSigningOutEndsEverySession() {
        // Two more sessions for alice beside this one, three in all.
        server.issueTokens(alice, "Firefox on Linux")
        val tablet = server.issueTokens(alice, "WelveTec Android 0.5; Tab")
        openSettings("Devices")
        waitForText("This device")
        waitForText("Firefox on Linux")
        scrollTo("WelveTec Android 0.5; Tab")
        // Of the several "End session" buttons, the one beside the tablet's row.
        compose.onNode(hasText("End session") and hasAnySibling(hasText("WelveTec Android 0.5; Tab")))
            .performSemanticsAction(SemanticsActions.OnClick)
        settle()
        // The confirming button of the dialog that follows.
        click("End session", index = -1)
        waitUntil { !shown("WelveTec Android 0.5; Tab") }
        assertFalse(tablet.deviceId in server.devicesOf(alice))
        // Only the tablet's session was ended: this device and the browser remain.
        assertEquals(2, server.devicesOf(alice).size)

        click("Sign out")
        click("Sign out", index = -1)
        waitForText("Sign in to your account")
        // Signing out ends every remaining session of alice on the stub.
        assertTrue(server.devicesOf(alice).isEmpty())
    }

    @Test
    fun signingOutFromTheProfileDropsTheAccountsSettingsData() {
        openSettings("Alice")
        waitForText("Display name")
        click("Sign out")
        click("Sign out", index = -1)
        waitForText("Sign in to your account")
        assertTrue(activity.session.state.value is SessionState.SignedOut)
        val local = viewModel<SettingsViewModel>().local.value
        // The settings view model drops the profile, blocked users and devices it held.
        assertTrue(local.blocked.isEmpty() && local.devices.isEmpty() && local.profile == null)
    }

    @Test
    fun performanceModeIsChosenAndTheDisplayRateAppliedAndShown() {
        // A panel of 60 and 120 Hz at the current size.
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY,
            Display.Mode(1, 320, 470, 60f),
            Display.Mode(2, 320, 470, 120f),
        )
        openSettings("Performance")
        waitForText("60 / 120 Hz")
        click("Smooth")
        // Smooth asks the window for 120 Hz, the higher of the two supported rates.
        waitUntil { activity.window.attributes.preferredRefreshRate == 120f }
        click("Battery saver")
        // The mode changes at once in devicePerformance, while the window's rate is waited for.
        assertEquals(PerformanceMode.Saver, activity.devicePerformance.state.value.mode)
        waitForText("Turn off heavy effects to save battery")
        waitUntil { activity.window.attributes.preferredRefreshRate == 60f }
    }

    @Test
    fun dataShowsTheCacheByKindAndClearsItButTheUpdate() {
        val cache = activity.cacheDir
        File(cache, "image_cache").mkdirs(); File(cache, "image_cache/a").writeBytes(ByteArray(3000))
        File(cache, "voice.ogg").writeBytes(ByteArray(2000))
        File(cache, "updates").mkdirs(); File(cache, "updates/app.apk").writeBytes(ByteArray(5000))
        openSettings("Data and storage")
        // image_cache's 3000 bytes and voice.ogg's 2000 make 5000 bytes, shown as "5.0 kB"; the
        // 5000-byte update is not counted.
        waitForText("5.0 kB")
        click("Clear cache")
        click("Clear", index = -1)
        waitForText("Cache cleared")
        // Only the updates directory is left after clearing.
        assertEquals(listOf("updates"), cache.list()!!.toList())
    }

    @Test
    fun aboutShowsTheVersionAndTheUpdateCard() {
        openSettings("About")
        // The version comes from BuildConfig, so the check holds for any build.
        waitForText("Version ${BuildConfig.VERSION_NAME}")
        waitForText("App update")
        assertTrue(shown("Beta version"))
    }
}
