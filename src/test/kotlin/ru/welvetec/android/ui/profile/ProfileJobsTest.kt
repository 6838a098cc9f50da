package ru.welvetec.android.ui.profile

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.welvetec.android.AppTest
import ru.welvetec.android.ui.call.DirectCallViewModel
import ru.welvetec.android.ui.group.count
import ru.welvetec.android.ui.group.nodes
import ru.welvetec.android.ui.group.openGroupScreen
import ru.welvetec.android.ui.group.tap
import ru.welvetec.android.ui.group.tapDescribed
import ru.welvetec.stub.Account
import ru.welvetec.stub.StubServer
import ru.welvetec.stub.block
import ru.welvetec.stub.userJson

/** Issue 16: a user's profile, driven through MainActivity as alice against the stub; bob and carol act through it. */
@Config(qualifiers = "w360dp-h1600dp") // a tall screen: the screens\' lists show all they hold
class ProfileJobsTest : AppTest() {
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var carol: Account
    private val today = LocalDate.now(ZoneOffset.UTC)

    override fun seed() {
        alice = account("alice")
        bob = account("bob")
        carol = account("carol")
        synchronized(server.lock) {
            bob.bio = "Trail runner"
            bob.birthday = today.plusDays(3).minusYears(30).toString()
            bob.lastSeen = server.now().minus(Duration.ofDays(1))
        }
        server.createGroup(alice, "Team", listOf(bob, carol))
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    fun showsAUsersProfileAndOnesOwnUpcomingBirthdays() {
        signIn("alice")
        openProfile("Bob")
        waitForText("@bob")
        waitForText("Trail runner")
        waitForText(today.plusDays(3).format(DateTimeFormatter.ofPattern("d MMMM")))
        waitForText("in 3 days")
        waitForText("last seen yesterday at")
        waitForText("Joined")
        waitForText(today.year.toString(), substring = true)
        tap("Team") // a common group: opens its chat
        waitUntil { count("Trail runner") == 0 }

        openProfile("Alice")
        waitForText("online")
        waitForText("Birthdays")
        waitForText("Bob")
        waitForText("in 3 days")
    }

    @Test
    fun writesToTheUserAndStartsACall() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        signIn("alice")
        openProfile("Bob")
        tap("Message")
        waitUntil { server.directChatOf(alice, bob) != null }
        waitForText("Bob")
        waitUntil { count("Trail runner") == 0 }

        tap("Bob") // the direct chat's header opens the profile again
        tap("Voice call")
        val call = viewModel<DirectCallViewModel>().call
        waitUntil { call.state.value?.peer?.id == bob.id }
        assertEquals(server.directChatOf(alice, bob), call.state.value?.chatId)
        assertEquals(false, call.state.value?.video)
    }

    @Test
    fun blocksAndUnblocksAndTheOtherSideSeesIt() {
        signIn("alice")
        openProfile("Bob")
        tap("Block")
        waitUntil { server.view(alice, bob)["blockedMe"] == true }
        tap("Unblock", click = false)
        compose.onNode(hasTestTag("profile-call")).assertIsNotEnabled()
        tap("Unblock")
        waitUntil { server.view(alice, bob)["blockedMe"] == false }
        tap("Block", click = false)

        server.block(carol, alice)
        tapDescribed("Back")
        openProfile("Carol")
        waitForText("This user has blocked you")
        waitForText("last seen recently")
    }

    // ---- rules ---------------------------------------------------------------------------------

    /** Without a birthday the fact reads "Not set"; a profile that is gone shows "unavailable" with a retry. */
    @Test
    fun missingFactsAndAMissingUser() {
        signIn("alice")
        openProfile("Carol")
        waitForText("Not set")
        waitForText("last seen recently")
        waitUntil { nodes(hasTestTag("profile-actions")).fetchSemanticsNodes().isNotEmpty() }

        synchronized(server.lock) { server.accounts.remove(carol.id) }
        tapDescribed("Back")
        tap("Carol")
        waitForText("Profile unavailable")
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Opens [name]'s profile from the members of the group "Team". */
    private fun openProfile(name: String) {
        if (count("Overview") == 0) openGroupScreen("Team")
        tap("Members")
        tap(name)
    }

    /** [user] as the stub shows it to [viewer]. */
    private fun StubServer.view(user: Account, viewer: Account) = synchronized(lock) { userJson(user, viewer) }

    private fun StubServer.directChatOf(a: Account, b: Account) =
        synchronized(lock) { chats.values.firstOrNull { !it.isGroup && it.members.keys == setOf(a.id, b.id) }?.id }
}
