/*
 * Drives the profile screen end to end: a signed-in alice opens other members' profiles from the
 * shared group "Team", and the tests check the facts shown, the message, call and block actions, a
 * blocked viewer and a removed account. The stub's state is read and changed only inside
 * synchronized(server.lock), and waitUntil polls for changes that arrive asynchronously.
 */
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
import ru.welvetec.android.ui.group.see
import ru.welvetec.android.ui.group.tap
import ru.welvetec.android.ui.group.tapDescribed
import ru.welvetec.stub.Account
import ru.welvetec.stub.StubServer
import ru.welvetec.stub.block
import ru.welvetec.stub.userJson

/** A user's profile, driven through MainActivity as alice against the stub; bob and carol act through it. */
@Config(qualifiers = "w360dp-h1600dp") // a tall screen: the screens\' lists show all they hold
class ProfileJobsTest : AppTest() {
    private lateinit var alice: Account
    private lateinit var bob: Account
    private lateinit var carol: Account
    /**
     * The UTC date that bob's birthday and the "in 3 days" checks below are both built from.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    override fun seed() {
        alice = account("alice")
        bob = account("bob")
        carol = account("carol")
        synchronized(server.lock) {
            bob.bio = "Trail runner"
            // Thirty years before the date three days ahead, e.g. 1995-03-13 when today is
            // 2025-03-10, so bob's next birthday is three days away.
            bob.birthday = today.plusDays(3).minusYears(30).toString()
            // One day before the stub's clock, which the profile renders as "last seen yesterday
            // at".
            bob.lastSeen = server.now().minus(Duration.ofDays(1))
        }
        server.createGroup(alice, "Team", listOf(bob, carol, account("dave")))
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    fun showsAUsersProfileAndOnesOwnUpcomingBirthdays() {
        signIn("alice")
        openProfile("Bob")
        see("@bob")
        see("Trail runner")
        see(today.plusDays(3).format(DateTimeFormatter.ofPattern("d MMMM")))
        see("in 3 days")
        see("last seen yesterday at")
        see("Joined")
        see(today.year.toString(), substring = true)
        tap("Team") // a common group: opens its chat
        // The bio disappearing shows that the group chat has replaced the profile.
        waitUntil(30_000) { count("Trail runner") == 0 }

        openProfile("Alice")
        see("online")
        see("Birthdays")
        see("Bob")
        see("in 3 days")
    }

    @Test
    fun writesToTheUserAndStartsACall() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        signIn("alice")
        openProfile("Bob")
        tap("Message")
        // The wait ends once the stub holds a direct chat of exactly alice and bob.
        waitUntil(30_000) { server.directChatOf(alice, bob) != null }
        see("Bob")
        waitUntil(30_000) { count("Trail runner") == 0 }

        tap("Bob") // the direct chat's header opens the profile again
        tap("Voice call")
        val call = viewModel<DirectCallViewModel>().call
        // The call state fills in asynchronously, so the test waits for bob as its peer before
        // checking the chat id and that video is off.
        waitUntil(30_000) { call.state.value?.peer?.id == bob.id }
        assertEquals(server.directChatOf(alice, bob), call.state.value?.chatId)
        assertEquals(false, call.state.value?.video)
    }

    @Test
    fun blocksAndUnblocksAndTheOtherSideSeesIt() {
        signIn("alice")
        openProfile("Bob")
        tap("Block")
        // view(alice, bob) is alice's record as bob is shown it, so its blockedMe flag tracks
        // alice's block of bob.
        waitUntil(30_000) { server.view(alice, bob)["blockedMe"] == true }
        tap("Unblock", click = false)
        // While the block stands, the call action tagged profile-call is disabled.
        compose.onNode(hasTestTag("profile-call")).assertIsNotEnabled()
        tap("Unblock")
        waitUntil(30_000) { server.view(alice, bob)["blockedMe"] == false }
        tap("Block", click = false)

        // This block is made on the server, outside the UI, so carol's profile must show it when
        // opened afresh.
        server.block(carol, alice)
        tapDescribed("Back")
        openProfile("Carol")
        see("This user has blocked you")
        see("last seen recently")
    }

    // ---- rules ---------------------------------------------------------------------------------

    /** Without a birthday the fact reads "Not set"; a profile that is gone shows "unavailable" with a retry. */
    @Test
    fun missingFactsAndAMissingUser() {
        signIn("alice")
        openProfile("Carol")
        see("Not set")
        see("last seen recently")
        waitUntil(30_000) { nodes(hasTestTag("profile-actions")).fetchSemanticsNodes().isNotEmpty() }

        // Removing dave's id from the stub's accounts makes his profile fail to load when it is
        // opened next.
        synchronized(server.lock) { server.accounts.remove(server.account("dave")!!.id) }
        tapDescribed("Back")
        tap("Dave")
        see("Profile unavailable")
        tap("Retry", click = false)
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Opens [name]'s profile from the members of the group "Team". */
    private fun openProfile(name: String) {
        // The Overview text marks the group screen; only when it is absent is the group opened
        // again.
        if (count("Overview") == 0) openGroupScreen("Team")
        tap("Members")
        tap(name)
    }

    /** [user] as the stub shows it to [viewer]. */
    private fun StubServer.view(user: Account, viewer: Account) = synchronized(lock) { userJson(user, viewer) }

    /**
     * The id of the first non-group chat whose members are exactly a and b, or null while none
     * exists.
     */
    private fun StubServer.directChatOf(a: Account, b: Account) =
        synchronized(lock) { chats.values.firstOrNull { !it.isGroup && it.members.keys == setOf(a.id, b.id) }?.id }
}
