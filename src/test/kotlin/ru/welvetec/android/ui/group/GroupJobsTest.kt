/*
 * Drives group, channel and invite scenarios end to end on the app's real graph. seed() creates
 * alice, bob and carol before the app starts. Each test arranges groups, channels, invites and
 * roles directly on the stub, then signs alice in through the app's SessionRepository and works
 * the screens. Results are checked on the stub's side by reading its chats, members and voice
 * roster, always under server.lock. Where a dialog's text field cannot be driven, the test calls
 * the screen's own view model, found by the key the screen uses.
 */
package ru.welvetec.android.ui.group

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.welvetec.android.AppTest
import ru.welvetec.stub.Account
import ru.welvetec.stub.StubServer
import ru.welvetec.stub.addVoiceChannel
import ru.welvetec.stub.chatJson
import ru.welvetec.stub.createInvite
import ru.welvetec.stub.groupMembers
import ru.welvetec.stub.joinVoice
import ru.welvetec.stub.sendFile
import ru.welvetec.stub.setRole
import ru.welvetec.stub.voiceRoster

/**
 * Groups, channels and invites, driven through MainActivity as alice against the stub,
 * with bob and carol acting through the stub's helpers.
 */
@Config(qualifiers = "w360dp-h1600dp") // a tall screen: the screens\' lists show all they hold
class GroupJobsTest : AppTest() {
    /**
     * These are set in seed(), which runs in AppTest's stub rule before MainActivity starts, so
     * every test can read them.
     */
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var carol: Account

    /**
     * account() returns an existing account rather than creating a duplicate. Each name therefore
     * maps to one account for the whole test.
     */
    override fun seed() {
        alice = account("alice")
        bob = account("bob")
        carol = account("carol")
    }

    /** The captured invite link is process-wide: none is left for the next test. */
    @After
    fun forgetInviteLink() = InviteLink.consume()

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    fun createsAGroupWithChannelsAndPeoplePickedBySearch() {
        // Bob is found by the two-character query "bo", the shortest query the creation model
        // searches with, as a later test shows.
        signIn("alice")
        tapDescribed("New chat")
        tap("New group")
        field("Group name").performTextInput("Hikers")
        tap("With channels")
        field("Search people").performTextInput("bo")
        tap("Bob")
        tap("1 SELECTED", click = false)
        tap("Create group")

        // The new group's id is found by polling the stub for a group chat with this name, because
        // the UI does not expose the id.
        val id = waitForGroup("Hikers")
        // The "channels" type comes from the With channels choice. The member map shows the
        // creator as owner and the picked person as a plain member.
        assertEquals("channels", server.chatView(id, alice)["type"])
        assertEquals(mapOf("alice" to "owner", "bob" to "member"), server.groupMembers(id))
        see("Hikers") // the new group's chat is open
    }

    @Test
    fun theGroupScreenShowsItsTabsForTheOwner() {
        // A channels group of alice plus two people, hence "3 members" and all six tabs for its
        // owner.
        server.createGroup(alice, "Team", listOf(bob, carol), "channels")
        signIn("alice")
        openGroupScreen("Team")

        see("3 members")
        for (tab in listOf("Overview", "Edit", "Members", "Invite", "Channels", "Media")) tap(tab, click = false)
        // The tests match the exact strings the screens show, some of which are not in English.
        tap("Edit"); see("Сохранить изменения")
        tap("Members"); see("Carol")
        tap("Invite"); see("Создать ссылку")
        tap("Channels"); see("Каналов пока нет.")
    }

    @Test
    fun editsNameDescriptionAndPhoto() {
        // Each edit is checked on the chat as bob sees it, so it must have reached the stub, not
        // just alice's screen.
        val id = server.createGroup(alice, "Team", listOf(bob))
        signIn("alice")
        openGroupScreen("Team")
        tap("Edit")
        // The name field is found by its current text; the description is the second text field on
        // the tab.
        compose.onNode(hasSetTextAction() and hasText("Team")).performTextReplacement("Trail team")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Weekend hikes")
        tap("Сохранить изменения")
        see("Saved")
        assertEquals("Trail team", server.chatView(id, bob)["name"])
        assertEquals("Weekend hikes", server.chatView(id, bob)["description"])

        // The PNG bytes below are written to a temporary file so the upload has a real file to
        // read.
        val picture = File.createTempFile("group", ".png").apply { writeBytes(PNG) }
        tap("Изменить аватарку")
        // The avatar button starts an activity for a result. The test answers that same intent
        // with RESULT_OK and the file's Uri, as a picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil(30_000) { server.chatView(id, bob)["avatarUrl"] != null }
        // The uploaded avatar's url is expected under alice's own media path.
        assertTrue((server.chatView(id, bob)["avatarUrl"] as String).startsWith("/api/media/file/${alice.id}/"))
    }

    @Test
    fun addsPromotesAndRemovesMembersAndFiltersThem() {
        val id = server.createGroup(alice, "Team", listOf(bob))
        signIn("alice")
        openGroupScreen("Team")
        tap("Members")

        // The people picker is a dialog, and a text field in a dialog window never idles under
        // Robolectric: its search and its pick go to the screen's own model.
        val model = screenModel(id)
        // The search must narrow to carol alone before addMember is called with her id.
        model.search("car")
        waitUntil(30_000) { model.state.value.search.map { it.username } == listOf("carol") }
        model.addMember(carol.id)
        waitUntil(30_000) { server.groupMembers(id)["carol"] == "member" }
        see("@carol")

        // Bob is promoted and carol, added above, is removed. Each change is checked first on the
        // stub and then on screen.
        memberActions("Bob")
        tap("Make admin")
        waitUntil(30_000) { server.groupMembers(id)["bob"] == "admin" }
        see("Admin")

        memberActions("Carol")
        tap("Remove from group")
        waitUntil(30_000) { "carol" !in server.groupMembers(id) }
        // Removal is checked twice: on the stub's member map, and by the @carol handle leaving the
        // list.
        waitUntil(30_000) { count("@carol") == 0 }

        compose.onNode(hasSetTextAction() and hasText("Search people")).performTextInput("bo") // the member filter
        // After "bo" the list shows @bob once and no @alice, so the filter hides non-matching
        // rows, the viewer's own included.
        waitUntil(30_000) { count("@bob") == 1 && count("@alice") == 0 }
    }

    @Test
    fun createsAndDeletesVoiceChannelsWithALiveRoster() {
        // A new channels group has no voice channels. That is why the empty notice shows again
        // after the deletion below.
        val id = server.createGroup(alice, "Team", listOf(bob), "channels")
        signIn("alice")
        openGroupScreen("Team")
        tap("Channels")
        compose.onNode(hasSetTextAction()).performTextInput("Lounge")
        tap("Создать канал")
        see("Lounge")
        // voiceRoster maps channel name to its members. A key set of just Lounge means exactly one
        // channel exists.
        assertEquals(setOf("Lounge"), server.voiceRoster(id).keys)
        see("0 в голосовом канале")

        // Bob joins through the stub, not the app, so the count going from 0 to 1 shows the roster
        // reaches alice's screen live.
        server.joinVoice(bob, id, channelId(id, "Lounge"))
        see("1 в голосовом канале")

        // There are two taps: the delete button, then its confirmation.
        tap("Удалить")
        tap("Delete channel")
        waitUntil(30_000) { server.voiceRoster(id).isEmpty() }
        see("Каналов пока нет.")
    }

    @Test
    fun ownerMutesMovesAndKicksAMemberInVoice() {
        // Two channels give a move target. Bob is already in Lounge before alice signs in.
        val id = server.createGroup(alice, "Team", listOf(bob), "channels")
        server.addVoiceChannel(id, "Lounge")
        server.addVoiceChannel(id, "Quiet")
        server.joinVoice(bob, id, channelId(id, "Lounge"))
        signIn("alice")
        openGroupScreen("Team")
        tap("Channels")
        see("1 в голосовом канале")
        tap("Выбрать")

        tapDescribed("Controls for Bob")
        tap("Mute for everyone")
        // A mute shows on the stub as a "(muted)" suffix on bob's roster entry.
        waitUntil(30_000) { server.voiceRoster(id)["Lounge"] == listOf("bob (muted)") }

        tapDescribed("Controls for Bob")
        tap("Move to Quiet")
        // The move is checked on both channels: bob, still muted, in Quiet, and Lounge empty.
        waitUntil(30_000) { server.voiceRoster(id)["Quiet"] == listOf("bob (muted)") && server.voiceRoster(id)["Lounge"] == emptyList<String>() }

        tap("Выбрать")
        tapDescribed("Controls for Bob")
        tap("Remove from channel")
        // After the kick, every channel's list is empty.
        waitUntil(30_000) { server.voiceRoster(id).values.all { it.isEmpty() } }
    }

    @Test
    fun createsAnInviteLinkAndCopiesIt() {
        val id = server.createGroup(alice, "Team", listOf(bob))
        signIn("alice")
        openGroupScreen("Team")
        tap("Invite")
        tap("Создать ссылку")
        // The link text is joined from the node's Text entries. The part after /invite/ must
        // resolve on the stub to this group's id.
        val link = waitForText("https://chat.example/invite/", timeoutMillis = 30_000).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
        val token = link.removePrefix("https://chat.example/invite/")
        assertEquals(id, server.resolveInvite(token))

        tap("Скопировать ссылку")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip
        // The clipboard's first item must equal the shown link exactly.
        assertEquals(link, clip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun opensAnInviteLinkShowsThePreviewAndJoins() {
        // Bob owns the group with carol, so the preview counts 2 members; alice reaches it only
        // through the link.
        val id = server.createGroup(bob, "Book club", listOf(carol))
        // The description is set directly on the stub's chat, under its lock, so the preview has
        // one to show.
        synchronized(server.lock) { server.chats.getValue(id).description = "Monthly reads" }
        val token = server.createInvite(bob, id)
        signIn("alice")

        InviteLink.offer(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/invite/$token")))
        see("Book club")
        see("2 members")
        see("Monthly reads")
        tap("Join")

        waitUntil(30_000) { server.groupMembers(id)["alice"] == "member" }
        // After joining, the pending token is cleared, so the same link is not handled again.
        waitUntil(30_000) { InviteLink.token.value == null }
        see("Book club") // its chat is open
    }

    @Test
    fun theMediaTabListsTheGroupsFiles() {
        val id = server.createGroup(alice, "Team", listOf(bob))
        // The file is 2048 bytes counting up from 0, wrapping past 127 to -128 through toByte().
        // Only its name and type matter for the listing.
        server.sendFile(bob, id, "trail-map.pdf", "application/pdf", ByteArray(2048) { it.toByte() })
        signIn("alice")
        openGroupScreen("Team")
        tap("Media")
        tap("Files", substring = true)
        see("trail-map.pdf")
    }

    @Test
    fun aMemberLeavesAndTheOwnerDeletesTheGroup() {
        // Alice is a plain member of Book club and the owner of Team: she leaves the first and
        // deletes the second.
        val club = server.createGroup(bob, "Book club", listOf(alice, carol))
        val team = server.createGroup(alice, "Team", listOf(bob))
        signIn("alice")

        openGroupScreen("Book club")
        tap("Выйти из группы")
        tap("Leave group")
        waitUntil(30_000) { "alice" !in server.groupMembers(club) }
        // The name leaving the screen confirms the app dropped the group, not only the stub.
        waitUntil(30_000) { count("Book club") == 0 }

        openGroupScreen("Team")
        // The button and its confirmation both carry the label Delete group, hence the same call
        // twice.
        tap("Delete group", last = true)
        tap("Delete group", last = true)
        waitUntil(30_000) { server.groupMembers(team).isEmpty() }
        waitUntil(30_000) { count("Team") == 0 }
    }

    // ---- rules ---------------------------------------------------------------------------------

    /** A member sees no management; when the owner makes it an admin, its screen gains the rights at once. */
    @Test
    fun rightsFollowTheRoleAndChangeLive() {
        // Bob owns the group; alice starts as a plain member.
        val id = server.createGroup(bob, "Book club", listOf(alice, carol), "channels")
        signIn("alice")
        openGroupScreen("Book club")
        tap("Members")
        // A member sees no Edit or Invite tab and no member actions button.
        assertEquals(0, count("Edit") + count("Invite"))
        assertEquals(0, compose.onAllNodes(hasContentDescription("Member actions")).fetchSemanticsNodes().size)
        tap("Channels")
        assertEquals(0, count("Создать канал"))

        // The role changes only on the stub. Alice's open screen must gain the tabs and the create
        // button without being reopened.
        server.setRole(id, alice, "admin")
        tap("Edit", click = false)
        tap("Invite", click = false)
        tap("Channels")
        tap("Создать канал", click = false)
    }

    /** Moderation items come with the right to moderate voice: none for a member, there at once when made an admin. */
    @Test
    fun voiceModerationComesWithTheRight() {
        val id = server.createGroup(bob, "Book club", listOf(alice, carol), "channels")
        val lounge = server.addVoiceChannel(id, "Lounge")
        // Carol is in Lounge, so alice has a member whose controls she can open.
        server.joinVoice(carol, id, lounge)
        signIn("alice")
        openGroupScreen("Book club")
        tap("Channels")
        tap("Выбрать")
        tapDescribed("Controls for Carol")
        assertEquals(0, count("Mute for everyone"))
        // Closes carol's controls before the role change, so they are opened again with the new
        // rights.
        Espresso.pressBack()
        settle()

        server.setRole(id, alice, "admin")
        tapDescribed("Controls for Carol")
        tap("Mute for everyone")
        waitUntil(30_000) { server.voiceRoster(id)["Lounge"] == listOf("carol (muted)") }
    }

    /** A name is needed (and cut to 64 characters); search starts at two characters; a failed create keeps the draft. */
    @Test
    fun creatingValidatesTheNameAndKeepsTheDraftWhenItFails() {
        signIn("alice")
        val model = viewModel<GroupCreateViewModel>()
        // A name of two spaces cannot create; a 70-character name is cut to 64.
        model.setName("  ")
        assertFalse(model.state.value.canCreate)
        model.setName("x".repeat(70))
        assertEquals(64, model.state.value.name.length)

        // The query " c " is three characters long, yet no search runs, so the model trims it to
        // "c", below the two-character minimum. "car" then finds carol.
        model.setQuery(" c ")
        settle()
        assertFalse(model.state.value.searching)
        assertTrue(model.state.value.results.isEmpty())
        model.setQuery("car")
        waitUntil(30_000) { model.state.value.results.map { it.username } == listOf("carol") }

        model.setName("Team")
        var opened: String? = null
        server.stop() // unreachable: the create fails
        // The callback receives the new chat's id only when the create succeeds.
        model.create { opened = it }
        waitUntil(30_000) { model.state.value.failed }
        assertNull(opened)
        // The failed create keeps the draft name, so the retry after server.start() creates "Team"
        // with no retyping.
        assertEquals("Team", model.state.value.name)
        server.start()
        model.create { opened = it }
        waitUntil(30_000) { opened != null }
        assertNotNull(server.chatView(opened!!, alice))
    }

    /** Only `/invite/<token>` links are taken; a dead token shows the invalid notice. */
    @Test
    fun inviteLinksAreParsedAndDeadOnesRefused() {
        signIn("alice")
        // Cleared first, so a token left pending from earlier does not affect the checks below.
        InviteLink.consume()
        // A profile link, an /invite/ link with an empty token and an intent with no data are all
        // refused. Only a nonempty token after /invite/ is kept, even one the server does not
        // know.
        InviteLink.offer(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/profile/abc")))
        assertNull(InviteLink.token.value)
        InviteLink.offer(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/invite/")))
        assertNull(InviteLink.token.value)
        InviteLink.offer(Intent(Intent.ACTION_VIEW))
        assertNull(InviteLink.token.value)
        InviteLink.offer(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/invite/nope")))
        assertEquals("nope", InviteLink.token.value)

        // "nope" names no invite on the stub, so the invalid notice shows; Cancel then clears the
        // token.
        see("This invite link is invalid or has expired")
        tap("Cancel")
        waitUntil(30_000) { InviteLink.token.value == null }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun waitForGroup(name: String): String {
        var id: String? = null
        // The condition polls under server.lock and assigns id inside itself, so the last
        // successful read is what is returned.
        waitUntil(30_000) { id = synchronized(server.lock) { server.chats.values.firstOrNull { it.isGroup && it.name == name }?.id }; id != null }
        return id!!
    }

    /**
     * first throws if the chat has no channel with this name, and getValue throws for an unknown
     * chat.
     */
    private fun channelId(chatId: String, name: String) =
        synchronized(server.lock) { server.chats.getValue(chatId).channels.first { it.name == name }.id }

    /** The group screen's own model (the screen keys it by account scope and chat). */
    private fun screenModel(chatId: String): GroupViewModel =
        ViewModelProvider(activity)["group-settings-${activity.session.selfId}:${activity.session.generation}-$chatId", GroupViewModel::class.java]

    /** The chat as the stub shows it to [viewer]. */
    private fun StubServer.chatView(id: String, viewer: Account) = synchronized(lock) { chatJson(chats.getValue(id), viewer) }

    /**
     * Returns null when the token names no invite.
     */
    private fun StubServer.resolveInvite(token: String) = synchronized(lock) { invites[token]?.chatId }

    /**
     * Held in a companion object, so the bytes are decoded once for the class rather than once per
     * test.
     */
    private companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )
    }
}
