/*
 * Drives the signed-out auth screen with Compose test actions against the stub server, one user
 * journey per test: email sign-in after a wrong password, two-step sign-in by mailed or recovery
 * code, sign-up in steps with a photo, email verification, password reset and the update link.
 * Every action is followed by a settle, and signedInAs waits on the session flow rather than on
 * screen text. Each journey therefore reads as a script of user steps, ending in a check of
 * session or stub-server state. Text fields are picked by their index among nodes that accept
 * text, so the order of fields on each form matters.
 */
package ru.welvetec.android.ui.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.welvetec.android.AppTest
import ru.welvetec.android.update.UpdateState
import ru.welvetec.core.data.SessionState
import ru.welvetec.stub.PublishedApk
import ru.welvetec.stub.recoveryCodes

/** The jobs of the auth screen, drawn for the signed-out root, against the stub server. */
class AuthScreenTest : AppTest() {
    /**
     * The direct chat gives the signed-in chat list a name to wait for, and the published build
     * makes the update link appear at start.
     */
    override fun seed() {
        server.createDirectChat(account("alice", "Alice"), account("bob", "Bob"))
        // The download host offers a newer build of this channel; the app checks it when it starts.
        server.publishAndroid(PublishedApk("0.5.0-beta.5-debug", 13))
    }

    /**
     * field counts from zero among all nodes with a set-text action on the form now drawn; the
     * settle lets the input reach the state before the next step.
     */
    private fun type(field: Int, text: String) {
        compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)
        settle(1)
    }

    private fun click(text: String) {
        // The form scrolls on a small screen: the control is brought into view first.
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
        settle(1)
    }

    private fun signedInAs(username: String) {
        // Reads the session flow, not the screen, so it passes as soon as the signed-in user's
        // username matches, whatever screen is drawn.
        waitUntil { (activity.session.state.value as? SessionState.SignedIn)?.user?.username == username }
    }

    @Test
    fun signInWithEmailWhereAWrongPasswordShowsTheServersError() {
        waitForText("Sign in to your account")
        type(0, "alice@app.example")
        type(1, "wrong-password")
        click("Sign in")
        waitForText("Неверный логин или пароль")
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        type(1, "password")
        // Editing the password alone takes the server's error off the form, before any new submit.
        compose.onAllNodes(hasText("Неверный логин или пароль")).assertCountEquals(0)
        click("Sign in")
        signedInAs("alice")
        // Bob's name comes from the seeded direct chat, so it appears only once the chat list
        // loads for the signed-in account.
        waitForText("Bob")
    }

    @Test
    fun aSignInThatAsksForASecondFactorFinishesWithTheMailedCode() {
        server.enableTwoFactor("alice")
        waitForText("Sign in to your account")
        type(0, "alice")
        type(1, "password")
        click("Sign in")
        waitForText("Two-step verification")
        // The code field is the only text field on the second-factor form, hence index 0; the code
        // is the last one the stub mailed to alice.
        type(0, server.lastCode("alice@app.example")!!)
        click("Continue")
        signedInAs("alice")
    }

    @Test
    fun aRecoveryCodeStandsInForTheSecondFactor() {
        server.enableTwoFactor("alice")
        val recovery = server.recoveryCodes("alice").first()
        waitForText("Sign in to your account")
        type(0, "alice")
        type(1, "password")
        click("Sign in")
        waitForText("Two-step verification")
        // Upper-casing the recovery code shows it is accepted whatever its letter case.
        type(0, recovery.uppercase())
        click("Continue")
        signedInAs("alice")
    }

    @Test
    fun signUpInStepsWithAPhotoAndTheMailedCode() {
        // This small file in the cache dir is what the photo picker answers with below.
        val photo = File(activity.cacheDir, "me.png").apply { writeBytes(ByteArray(512) { it.toByte() }) }
        waitForText("Sign in to your account")
        // What was typed to sign in is not the new account's name.
        type(0, "alice")
        click("No account yet? Sign up")
        waitForText("Create account")
        type(0, "carol.smith@app.example")
        click("Continue")
        waitForText("Your profile")
        // The handle starts as the address's local part, letters, digits and '_' only.
        waitForText("carolsmith", substring = false)
        click("Profile photo")
        // The photo control starts an activity for result; Robolectric records it, and the test
        // answers with the file's URI as a picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitForText("Remove photo")
        // On the profile form field 0 holds the handle and field 1 the display name.
        type(1, "Carol")
        click("Continue")
        waitForText("Set a password")
        type(0, "secret-123")
        type(1, "secret-123")
        click("I accept the terms of use and the privacy policy")
        click("Sign up")
        waitForText("Enter the code")
        type(0, server.lastCode("carol.smith@app.example")!!)
        click("Verify")
        signedInAs("carolsmith")
        val carol = server.account("carolsmith")!!
        assertEquals("Carol", carol.displayName)
        // The photo upload can finish after sign-in, so the test waits on the stub account's
        // avatarUrl before checking that its path carries the account id.
        waitUntil { carol.avatarUrl != null }
        assertTrue(carol.avatarUrl!!.startsWith("/api/media/file/${carol.id}/"))
    }

    @Test
    fun anUnverifiedAccountVerifiesItsEmailWithAResentCodeAndSignsOutToSignIn() {
        server.createAccount("dave", verified = false)
        waitForText("Sign in to your account")
        type(0, "dave@app.example")
        type(1, "password")
        click("Sign in")
        waitForText("Verify your email")
        click("Resend code")
        waitForText("We sent a code to dave@app.example")
        // After a resend the button gives way to a countdown before another resend is offered.
        waitForText("Resend code in")
        // The mailbox holds exactly one message after the sign-in attempt and the resend together.
        assertEquals(1, server.mailbox("dave@app.example").size)
        type(0, server.lastCode("dave@app.example")!!)
        click("Verify")
        signedInAs("dave")
        // Signed out, the auth screen starts afresh on sign-in, not on the last form.
        runBlocking { activity.session.signOut() }
        waitForText("Sign in to your account")
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCode() {
        waitForText("Sign in to your account")
        type(0, "alice@app.example")
        click("Forgot password?")
        waitForText("Enter your email and we'll send you a reset code")
        click("Send code")
        waitForText("Enter the code and a new password")
        type(0, server.lastCode("alice@app.example")!!)
        type(1, "brand-new-pass")
        click("Reset password")
        waitForText("Your password has been reset. Sign in with the new password.")
        // The sign-in form comes back with the email typed before the reset still filled in, so
        // only the password is entered.
        waitForText("alice@app.example", substring = false)
        type(1, "brand-new-pass")
        click("Sign in")
        signedInAs("alice")
    }

    @Test
    fun theUpdateLinkShowsWhenTheDownloadHostOffersANewerVersion() {
        waitForText("Sign in to your account")
        waitForText("Update available")
        click("Update available")
        // The version shown is the one published in seed.
        waitForText("0.5.0-beta.5-debug")
        // The updater's own state confirms the link comes from a detected update, not from the UI
        // alone.
        assertTrue(activity.appUpdater.state.value is UpdateState.Available)
    }
}
