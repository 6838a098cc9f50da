/*
 * Exercises AuthViewModel directly, calling its input and submit methods and reading state.value
 * after each call. submitAndWait is the only helper that waits for the server: it settles, then
 * polls until busy clears, so assertions after it see the finished request. Calls made without it,
 * such as a submit refused by validation, are asserted at once. In these tests their effect on
 * state is already visible by then.
 */
package ru.welvetec.android.ui.auth

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.welvetec.android.AppTest

/** AuthViewModel's rules (validation, state on errors), on the view model the app's graph gives the auth screen. */
class AuthViewModelTest : AppTest() {
    override fun seed() {
        account("alice", "Alice")
    }

    /**
     * Lazy, so the view model is taken from the app's graph on first use inside a test.
     */
    private val vm by lazy { viewModel<AuthViewModel>() }
    private val state get() = vm.state.value

    private fun submitAndWait() {
        vm.submit()
        // Settling first lets submit take effect before busy is polled.
        settle(1)
        waitUntil { !state.busy }
    }

    @Test
    fun anEmailAlreadyInUseKeepsSignUpAtItsFirstStepAndAnEditClearsTheError() {
        vm.switchMode()
        vm.onEmail("alice@app.example")
        submitAndWait()
        // The address belongs to the seeded alice account, so sign-up stays on the email step.
        assertEquals(RegistrationStep.Email, state.step)
        assertEquals("Эта почта уже зарегистрирована — войдите в аккаунт.", state.error)
        vm.onEmail("alice.new@app.example")
        assertNull(state.error)
        submitAndWait()
        assertEquals(RegistrationStep.Profile, state.step)
        // The handle comes from the new address's local part with its dot dropped.
        assertEquals("alicenew", state.username)
    }

    @Test
    fun thePasswordStepNeedsEightCharactersAMatchingConfirmationAndTheTerms() {
        vm.switchMode()
        vm.onEmail("erin@app.example")
        submitAndWait()
        // The profile step needs no input: an empty submit moves on to the password step.
        vm.submit()
        assertEquals(RegistrationStep.Password, state.step)
        vm.onPassword("short")
        vm.onConfirmation("short")
        vm.onTerms(true)
        // A password under eight characters blocks submit even with a matching confirmation and
        // the terms accepted.
        assertFalse(state.canSubmit)
        vm.submit()
        assertEquals(AuthMode.SignUp, state.mode)
        vm.onPassword("long enough")
        assertFalse(state.canSubmit)
        vm.onConfirmation("long enough")
        vm.onTerms(false)
        assertFalse(state.canSubmit)
        vm.onTerms(true)
        assertTrue(state.canSubmit)
        vm.back()
        assertEquals(RegistrationStep.Profile, state.step)
        // Stepping through the form and back creates no account on the server.
        assertNull(server.account("erin"))
    }

    @Test
    fun aPhotoThatCannotBeReadOrIsTooLargeIsRefusedWithItsError() {
        vm.onAvatar(Uri.fromFile(File(activity.cacheDir, "gone.jpg")))
        waitUntil { !state.busy }
        assertEquals(AuthViewModel.ERROR_PHOTO, state.error)
        // One byte past 8 MiB is refused as too large, and no avatarPath is kept.
        val large = File(activity.cacheDir, "large.jpg").apply { writeBytes(ByteArray(8 * 1024 * 1024 + 1)) }
        vm.onAvatar(Uri.fromFile(large))
        waitUntil { !state.busy }
        assertEquals(AuthViewModel.ERROR_PHOTO_LARGE, state.error)
        assertNull(state.avatarPath)
    }

    @Test
    fun aWrongSecondFactorCodeShowsTheServersErrorAndBackReturnsToSignIn() {
        server.enableTwoFactor("alice")
        vm.onIdentifier("alice")
        vm.onPassword("password")
        submitAndWait()
        assertEquals(AuthMode.TwoFactor, state.mode)
        // The password is cleared once the second factor is asked for.
        assertEquals("", state.password)
        vm.onFactorCode("12345")
        // Five digits are too few to submit.
        assertFalse(state.canSubmit)
        val code = server.lastCode("alice@app.example")!!
        // Picks a six-digit code sure to differ from the real one, so the server rejects it.
        vm.onFactorCode(if (code == "000000") "111111" else "000000")
        submitAndWait()
        assertEquals(AuthMode.TwoFactor, state.mode)
        assertEquals("Неверный код", state.error)
        vm.back()
        assertEquals(AuthMode.SignIn, state.mode)
        // Going back keeps the identifier that was typed.
        assertEquals("alice", state.identifier)
    }
}
