/*
 * Exercises message notifications, the in-app updater and sharing into the app against a stub with
 * alice, bob and carol, a direct chat between alice and bob, a group named Hikers created by bob,
 * and a published debug release. Notification tests sign alice in and move the activity to CREATED
 * so that the app is in the background. They then send messages from the stub and read the shadow
 * NotificationManager, finding each notification by a tag made from the account and the chat.
 * Share tests pass ACTION_SEND or ACTION_SEND_MULTIPLE intents to onNewIntent with content URIs
 * that the shadow content resolver serves. Update tests first make the installed package carry the
 * build's version code and the stub's signing certificate, so the updater's package checks have
 * values to compare against.
 */
package ru.welvetec.android.notifications

import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.ImeAction
import java.io.InputStream
import androidx.core.app.NotificationCompat
import android.app.RemoteInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import ru.welvetec.android.AppTest
import ru.welvetec.android.BuildConfig
import ru.welvetec.android.ui.chats.ChatListViewModel
import ru.welvetec.android.ui.share.MAX_SHARE_TEXT
import ru.welvetec.core.network.api.NotificationsRequest
import ru.welvetec.android.update.DownloadProblem
import ru.welvetec.android.update.UpdateState
import ru.welvetec.stub.PublishedApk

/** Message notifications, the app update and sharing into the app, against the stub with two accounts. */
class NotificationUpdateShareTest : AppTest() {
    /**
     * Both ids are set in seed, before the app starts, and read by the tests and helpers.
     */
    private var chatId = ""
    private var groupId = ""

    override fun seed() {
        val alice = account("alice", "Alice")
        val bob = account("bob", "Bob")
        chatId = server.createDirectChat(alice, bob)
        groupId = server.createGroup(bob, "Hikers", listOf(alice, account("carol", "Carol")))
        // The release that the update test expects the Settings screen to offer.
        server.publishAndroid(PublishedApk("0.5.0-debug", 13))
        // This device runs the installed debug build, signed with the same key the server signs with.
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The shadow's package info is changed in place, so the app's own package-manager queries
        // see this version code and signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = BuildConfig.VERSION_CODE.toLong()
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(server.signingCertificate))) }
        }
    }

    private fun clickText(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].performClick()

    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java)!!)

    /**
     * Tags have the form inbox/<alice's id>/<chat id>; a null result stands for a notification
     * that was never posted or has been withdrawn.
     */
    private fun posted(chat: String): Notification? =
        notifications.activeNotifications.firstOrNull { it.tag == "inbox/${account("alice").id}/$chat" }?.notification

    /**
     * Renders each MessagingStyle message as name: text. This throws if the notification has no
     * MessagingStyle, as happens when previews are off.
     */
    private fun lines(notification: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.map { "${it.person?.name}: ${it.text}" }

    /** Alice is signed in and the app has gone to the background. */
    private fun aliceInTheBackground() {
        signIn("alice")
        waitForText("Bob")
        // CREATED takes the activity past onStop, which the notification tests treat as the app
        // being in the background.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    }

    @Test
    fun aMessageFromAnotherAccountPostsAConversationNotificationPerChatClearedWhenReadElsewhere() {
        aliceInTheBackground()
        server.sendMessage(account("bob"), chatId, "are you there?")
        server.sendMessage(account("carol"), groupId, "trail at nine")
        // Both chats must get their own notification; 30 s leaves time for delivery over the
        // socket.
        waitUntil(30_000) { posted(chatId) != null && posted(groupId) != null }
        assertEquals(listOf("Bob: are you there?"), lines(posted(chatId)!!))
        assertEquals(listOf("Carol: trail at nine"), lines(posted(groupId)!!))
        // A group's conversation title is the group name.
        assertEquals("Hikers", posted(groupId)!!.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString())
        server.sendMessage(account("bob"), chatId, "hello?")
        // A second message in the same chat is added to the existing notification, not posted as a
        // new one.
        waitUntil { lines(posted(chatId)!!).size == 2 }

        // Read on another device of alice's: the notification goes.
        synchronized(server.lock) { server.markRead(account("alice"), listOf(chatId)) }
        waitUntil { posted(chatId) == null }
        // While the app is in the foreground, none is posted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        server.sendMessage(account("bob"), chatId, "still there")
        settle()
        // Absence cannot be waited for, so the test settles once and then asserts.
        assertNull(posted(chatId))
    }

    @Test
    fun muteMentionsOnlyPreviewAndCallNoticesDecideWhatIsPosted() {
        aliceInTheBackground()
        // A missed-call notice in the direct chat is expected to post nothing.
        server.sendMessage(account("bob"), chatId, "mw:call:{\"status\":\"missed\"}")
        settle()
        assertNull(posted(chatId))

        val chats = viewModel<ChatListViewModel>()
        chats.updateNotifications(groupId, NotificationsRequest(mentionsOnly = true))
        chats.updateNotifications(chatId, NotificationsRequest(muted = true))
        // The mute is confirmed on the stub before messages are sent, so none of them races the
        // setting.
        waitUntil { synchronized(server.lock) { server.chats[chatId]!!.members[account("alice").id]!!.muted } }
        settle()
        server.sendMessage(account("bob"), chatId, "muted chat")
        server.sendMessage(account("carol"), groupId, "no mention here")
        settle()
        assertNull(posted(chatId))
        assertNull(posted(groupId))
        // In the mentions-only group, only a message that names @alice is posted.
        server.sendMessage(account("carol"), groupId, "@alice bring water")
        waitUntil { posted(groupId) != null }
        assertEquals(listOf("Carol: @alice bring water"), lines(posted(groupId)!!))
        // A mention that ends a sentence counts too.
        server.sendMessage(account("carol"), groupId, "thanks, @alice.")
        // The trailing period after @alice still counts, and the line joins the first one in the
        // same notification.
        waitUntil { posted(groupId)?.let(::lines) == listOf("Carol: @alice bring water", "Carol: thanks, @alice.") }

        // Without previews only "New message" shows, and the shown previews are withdrawn.
        runBlocking { activity.settings.setNotifPreview(false) }
        // Turning previews off withdraws the group's notification that was already showing.
        waitUntil { posted(groupId) == null }
        chats.updateNotifications(chatId, NotificationsRequest(muted = false))
        settle()
        server.sendMessage(account("bob"), chatId, "secret plans")
        waitUntil { posted(chatId) != null }
        // Without previews the text is the fixed New message and no MessagingStyle is attached.
        assertEquals("New message", posted(chatId)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted(chatId)!!))
    }

    @Test
    fun replyAndMarkReadFromTheNotification() {
        aliceInTheBackground()
        val question = server.sendMessage(account("bob"), chatId, "lunch?")
        waitUntil { posted(chatId) != null }
        // The Reply action is found by its title. Its RemoteInput result is stored under the key
        // reply in a fill-in intent, and the action's PendingIntent is sent with that intent.
        val reply = posted(chatId)!!.actions.first { it.title == "Reply" }
        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("reply", "yes, at one") })
        reply.actionIntent.send(activity, 0, answer)
        waitUntil {
            synchronized(server.lock) {
                // The reply must be stored as an answer to the question's message id.
                server.chats[chatId]!!.messages.any { it.content == "yes, at one" && it.replyToId == question }
            }
        }
        waitUntil { posted(chatId) == null }
        // Replying withdraws the notification and also marks the chat read on the stub.
        waitUntil { synchronized(server.lock) { server.chats[chatId]!!.members[account("alice").id]!!.lastReadAt } != null }

        server.sendMessage(account("carol"), groupId, "who drives?")
        waitUntil { posted(groupId) != null }
        // Mark as read needs no fill-in, so its PendingIntent is sent as it is.
        posted(groupId)!!.actions.first { it.title == "Mark as read" }.actionIntent.send()
        waitUntil { posted(groupId) == null }
        waitUntil { synchronized(server.lock) { server.chats[groupId]!!.members[account("alice").id]!!.lastReadAt } != null }
    }

    @Test
    fun openingANotificationBringsTheAppBackWithItsChatOpen() {
        aliceInTheBackground()
        server.sendMessage(account("carol"), groupId, "who drives?")
        server.sendMessage(account("carol"), groupId, "I can drive")
        waitUntil { posted(groupId) != null }
        // The system hands the notification's intent to the running (singleTop) activity.
        val open = shadowOf(posted(groupId)!!.contentIntent).savedIntent
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        waitForText("who drives?")
        waitForText("I can drive")
    }

    /** Files another app offers under content:// URIs (the host's content resolver serves their bytes). */
    private fun offered(name: String, size: Int = 4096): Uri {
        // Each open of the URI gets a new stream of size bytes, every byte 7.
        val uri = Uri.parse("content://com.example.gallery/$name")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) {
            object : InputStream() {
                var left = size
                /**
                 * Counts down one byte per call and returns -1 once size bytes have been read.
                 */
                override fun read(): Int = if (left-- > 0) 7 else -1
                /**
                 * Bulk reads return at most what is left: with size 4096 and len 8192, the first
                 * call fills 4096 bytes and the next returns -1.
                 */
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (left <= 0) return -1
                    val n = minOf(len, left)
                    b.fill(7, off, off + n)
                    left -= n
                    return n
                }
            }
        }
        return uri
    }

    private fun share(text: String?, files: List<Uri>) {
        // More than one file selects ACTION_SEND_MULTIPLE. The type is text/plain with no files
        // and image/jpeg otherwise.
        val intent = Intent(if (files.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .setClassName(activity, activity.javaClass.name).setType(if (files.isEmpty()) "text/plain" else "image/jpeg")
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        // Several files go as an ArrayList extra, and a single file as one EXTRA_STREAM.
        if (files.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
        else files.firstOrNull()?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        settle()
    }

    /**
     * Each pair is a message's content and its attachment count.
     */
    private fun groupMessages() = synchronized(server.lock) { server.chats[groupId]!!.messages.map { it.content to it.attachments.size } }

    @Test
    fun aShareFromAnotherAppGoesWithItsCaptionToTheChatPickedInTheSearch() {
        signIn("alice")
        waitForText("Bob")
        share("from the hike", listOf(offered("peak.jpg"), offered("lake.jpg")))
        waitForText("2 files")
        waitForText("Hikers")
        waitForText("Saved messages")
        // Typing hik narrows the picker to the Hikers group.
        compose.onNode(hasSetTextAction() and hasImeAction(ImeAction.Search)).performTextInput("hik")
        // The picker lies over the chat list: its row is the last "Hikers".
        compose.onAllNodes(hasText("Hikers"), useUnmergedTree = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitForText("Send to Hikers")
        clickText("Send")
        // Two files must produce two messages.
        waitUntil(30_000) { groupMessages().size == 2 }
        // Each file goes as its own message (the uploaded file's URL), the caption with the first.
        val sent = groupMessages().map { it.first }
        // Both contents are media paths; only the first carries the caption after a newline.
        assertTrue(sent.all { it.startsWith("/api/media/file/") } && sent[0].endsWith("\nfrom the hike") && !sent[1].contains("hike"))
        // The picker closes and the chat it went to opens.
        waitUntil { compose.onAllNodes(hasText("Find a chat"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        waitForText("from the hike")
    }

    @Test
    fun sharesBeyondTheLimitsAreAnswered() {
        signIn("alice")
        waitForText("Bob")
        share(null, (1..21).map { offered("p$it.jpg") })
        assertEquals("This content can't be shared", ShadowToast.getTextOfLatestToast())
        share(null, listOf(Uri.parse("file:///sdcard/DCIM/p.jpg")))
        assertEquals("This content can't be shared", ShadowToast.getTextOfLatestToast())

        // Text one character over MAX_SHARE_TEXT opens the picker with a warning, and Send stays
        // disabled even after a chat is chosen.
        share("x".repeat(MAX_SHARE_TEXT + 1), emptyList())
        waitForText("The text is too long")
        clickText("Saved messages")
        compose.onAllNodes(hasText("Send") and hasClickAction(), useUnmergedTree = false)[0].assertIsNotEnabled()
        // Closing the picker leaves no share pending.
        compose.onAllNodes(hasContentDescription("Close"), useUnmergedTree = true)[0].performClick()
        settle()
    }

    @Test
    fun theUpdateIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        signIn("alice")
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Settings"), useUnmergedTree = true)[0].performClick()
        waitForText("Version 0.5.0-debug")
        clickText("Download")
        waitForText("Version 0.5.0-debug is ready to install", timeoutMillis = 30_000)
        // The install permission is granted before the card's Install button is awaited.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Install")
        // The intent the card's Install button starts.
        val installer = activity.appUpdater.installerIntent()!!
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertEquals("content://ru.welvetec.android.debug.fileprovider/updates/WelveTec-0.5.0-debug.apk", installer.data.toString())
        // Masking with the flag checks that the read grant is set, whatever other flags the intent
        // also carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue((activity.appUpdater.state.value as UpdateState.Ready).file.isFile)
    }

    @Test
    fun anUpdateIsRefusedUnlessItIsTheSamePackageNewerAndFromTheSameSigner() {
        val updater = activity.appUpdater
        // Publishes the given release (null publishes none), waits out any running check and
        // checks again. A state other than Available is returned as it is; otherwise the release
        // is downloaded and the state after the download is returned.
        fun downloaded(release: PublishedApk?): UpdateState {
            server.publishAndroid(release)
            waitUntil { updater.state.value != UpdateState.Checking }
            updater.check()
            waitUntil(20_000) { updater.state.value != UpdateState.Checking }
            if (updater.state.value !is UpdateState.Available) return updater.state.value
            updater.download()
            waitUntil(30_000) { updater.state.value !is UpdateState.Downloading }
            return updater.state.value
        }
        // A release for another package name, one with a lower version code and one from a foreign
        // signer all stay Available, with the problem InvalidPackage.
        assertEquals(DownloadProblem.InvalidPackage, (downloaded(PublishedApk("0.5.1-debug", 14, packageName = "ru.other.app")) as UpdateState.Available).problem)
        assertEquals(DownloadProblem.InvalidPackage, (downloaded(PublishedApk("0.5.2-debug", 12)) as UpdateState.Available).problem)
        assertEquals(DownloadProblem.InvalidPackage, (downloaded(PublishedApk("0.5.3-debug", 15, foreignSigner = true)) as UpdateState.Available).problem)
        // A pre-release name with a lower code counts as up to date.
        assertEquals(UpdateState.UpToDate, downloaded(PublishedApk("0.5.0-beta.4-debug", 12)))
        // A release without the debug suffix counts as another channel.
        assertEquals(UpdateState.OtherChannel, downloaded(PublishedApk("0.6.0", 20)))
        // Publishing nothing makes the check fail.
        assertEquals(UpdateState.CheckFailed, downloaded(null))
        // Only a newer release for the same package and signer ends Ready.
        assertTrue(downloaded(PublishedApk("0.5.4-debug", 16)) is UpdateState.Ready)
    }
}
