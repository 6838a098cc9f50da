/*
 * Holds one immutable sign-in screen state in a StateFlow and moves it between the modes SignIn,
 * SignUp, Forgot, Reset, Verify and TwoFactor. Field handlers write through a helper that ignores
 * input while a request runs. submit() calls the session repository for the current mode and turns
 * the returned AuthOutcome into the next mode or registration step. A picked avatar is copied to a
 * cache file that this class deletes when it is replaced or removed, when the mode is left, when
 * the ViewModel is cleared, or after the upload that follows a successful sign-up. A separate job
 * counts down the wait before a code can be re-sent.
 */
package ru.welvetec.android.ui.auth

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.core.data.AuthOutcome
import ru.welvetec.core.data.MediaRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.SettingsRepository
import ru.welvetec.core.network.api.ProfilePatchRequest

/** Drives the auth modes and the profile setup after sign-in. */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val session: SessionRepository,
    private val media: MediaRepository,
    private val settings: SettingsRepository,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * Single source of truth; all changes go through update or a whole new AuthUiState, never by
     * mutating fields.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    // Re-send countdown; cancelled when the mode is switched or left.
    private var cooldown: Job? = null

    /**
     * Input arriving while busy is dropped, so the request snapshot taken in submit stays in line
     * with what the screen shows. Any accepted edit also clears the last error, so typing
     * dismisses it.
     */
    private fun edit(block: (AuthUiState) -> AuthUiState) {
        if (_state.value.busy) return
        _state.update { block(it).copy(error = null) }
    }

    fun onIdentifier(value: String) = edit { it.copy(identifier = value.take(320)) }

    fun onEmail(value: String) = edit { it.copy(email = value.trim().take(320)) }

    /**
     * Characters outside ASCII letters, digits and underscore are dropped before the 32-char cut,
     * so typing "Ana-Maria!" stores "AnaMaria".
     */
    fun onUsername(value: String) = edit {
        it.copy(
            username = value
                .filter { c -> c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_' }
                .take(32),
        )
    }

    fun onDisplayName(value: String) = edit { it.copy(displayName = value.take(64)) }

    fun onPassword(value: String) = edit { it.copy(password = value.take(128)) }

    fun onConfirmation(value: String) = edit { it.copy(confirmation = value.take(128)) }

    fun onTerms(value: Boolean) = edit { it.copy(termsAccepted = value) }

    /**
     * Non-digits are stripped first, then the first six digits kept: "12a34-56789" becomes
     * "123456".
     */
    fun onCode(value: String) = edit { it.copy(code = value.filter { c -> c in '0'..'9' }.take(6)) }

    /** Second-factor code; not restricted to digits, only bounded in length. */
    fun onFactorCode(value: String) = edit { it.copy(code = value.take(30)) }

    // Largest avatar file accepted from the picker.
    private val avatarBudget = 8L * 1024 * 1024

    /**
     * Marks the state busy for the copy, so field edits and other busy-guarded actions are ignored
     * until the finally block clears it.
     */
    fun onAvatar(uri: Uri?) {
        if (uri == null || _state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            var copied: File? = null
            try {
                // A source that cannot be read gives no copy, which shows the photo error.
                val file = runCatching { MediaFiles.copyToCache(context, uri) }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
                copied = file
                // The budget is 8,388,608 bytes; a 9,000,000-byte copy is rejected with
                // ERROR_PHOTO_LARGE and deleted, and the previous avatar stays.
                if (file == null || file.length() > avatarBudget) {
                    _state.update { it.copy(error = if (file == null) ERROR_PHOTO else ERROR_PHOTO_LARGE) }
                    file?.delete()
                } else {
                    // Replacing: the previous cache copy is ours to delete.
                    _state.value.avatarPath?.let { File(it).delete() }
                    // The type is kept beside the path and passed to the upload after sign-up.
                    avatarMime = MediaFiles.mimeOf(context, uri)
                    _state.update { it.copy(avatarPath = file.absolutePath) }
                }
            } catch (e: Throwable) {
                copied?.delete()
                throw e
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Does nothing while busy, so a copy that onAvatar is still writing is never deleted here.
     */
    fun removeAvatar() {
        if (_state.value.busy) return
        _state.value.avatarPath?.let { File(it).delete() }
        avatarMime = null
        _state.update { it.copy(avatarPath = null) }
    }

    /**
     * The cached copy lives only as long as this ViewModel; nothing else deletes it.
     */
    override fun onCleared() {
        _state.value.avatarPath?.let { File(it).delete() }
        super.onCleared()
    }

    /**
     * Not part of the UI state; it is set and cleared together with avatarPath.
     */
    private var avatarMime: String? = null

    /**
     * Only SignIn leads to SignUp; any other mode, such as Forgot or Verify, goes to SignIn. The
     * fresh state resets step, secrets, code and pendingUserId.
     */
    fun switchMode() {
        if (_state.value.busy) return
        cooldown?.cancel()
        removeAvatar()
        val current = _state.value
        val next = if (current.mode == AuthMode.SignIn) AuthMode.SignUp else AuthMode.SignIn
        _state.value = AuthUiState(
            mode = next,
            // Only the identifier and the email carry over to the other mode.
            identifier = current.identifier,
            email = current.email,
        )
    }

    /**
     * An identifier that is a plain username leaves the email empty; one that passes validEmail is
     * copied into it.
     */
    fun forgotPassword() {
        if (_state.value.busy) return
        _state.update { forgot ->
            forgot.copy(
                mode = AuthMode.Forgot,
                // Prefill the email only when the identifier is one.
                email = forgot.identifier.takeIf { AuthUiState.validEmail(it) }.orEmpty(),
                password = "",
                confirmation = "",
                code = "",
                error = null,
                notice = null,
            )
        }
    }

    /**
     * One step back through the registration form, from reset back to the
     * forgot-password form, or otherwise back to a fresh sign-in.
     */
    fun back() {
        if (_state.value.busy) return
        val current = _state.value
        when {
            // Moves to the step declared just before the current one; Email is excluded, so the
            // ordinal never drops below zero.
            current.mode == AuthMode.SignUp && current.step != RegistrationStep.Email -> {
                _state.update { it.copy(step = RegistrationStep.entries[it.step.ordinal - 1], error = null) }
            }
            current.mode == AuthMode.Reset -> {
                _state.update {
                    it.copy(mode = AuthMode.Forgot, password = "", code = "", error = null, notice = null)
                }
            }
            else -> {
                // Any remaining case, including Forgot, Verify and TwoFactor, resets to a fresh
                // SignIn state keeping only identifier and email.
                cooldown?.cancel()
                // Leaving two-factor mode drops the pending second factor.
                if (current.mode == AuthMode.TwoFactor) session.cancelTwoFactor()
                removeAvatar()
                _state.value = AuthUiState(identifier = current.identifier, email = current.email)
            }
        }
    }

    /**
     * Works from the snapshot taken here; edits are blocked while busy, so the snapshot cannot
     * drift from the request.
     */
    fun submit() {
        val current = _state.value
        if (!current.canSubmit) return
        // The profile step only advances locally; nothing is sent yet.
        if (current.mode == AuthMode.SignUp && current.step == RegistrationStep.Profile) {
            _state.update { it.copy(step = RegistrationStep.Password, error = null) }
            return
        }
        _state.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                val outcome = when (current.mode) {
                    AuthMode.SignIn -> session.signIn(current.identifier.trim(), current.password)
                    AuthMode.SignUp -> when (current.step) {
                        RegistrationStep.Email -> session.checkRegistrationEmail(current.email.trim())
                        else -> session.signUp(
                            email = current.email.trim(),
                            username = current.username,
                            password = current.password,
                            // Fall back to the username when no display name was given.
                            displayName = current.displayName.ifBlank { current.username },
                        )
                    }
                    // Verify mode is entered only through NeedsVerification, which stores
                    // outcome.userId as pendingUserId.
                    AuthMode.Verify -> when (val verified = session.verifyEmail(current.pendingUserId!!, current.code)) {
                        AuthOutcome.Success -> {
                            // Once verified, a registration signs in with its email; otherwise sign in
                            // with the identifier, or the email if none was entered.
                            val identifier = (
                                if (current.step == RegistrationStep.Code) current.email
                                else current.identifier.ifBlank { current.email }
                                ).trim()
                            // The sign-in result becomes the outcome, so a verified user may still
                            // be sent on to TwoFactor or shown a failure.
                            session.signIn(identifier, current.password)
                        }
                        else -> verified
                    }
                    AuthMode.Forgot -> session.forgotPassword(current.email.trim())
                    AuthMode.Reset -> session.resetPassword(current.email.trim(), current.code, current.password)
                    AuthMode.TwoFactor -> session.signInWithTwoFactor(current.code.trim())
                }
                when (outcome) {
                    is AuthOutcome.Failure -> _state.update { it.copy(error = outcome.message) }
                    // Clear the secrets before asking for the second factor.
                    AuthOutcome.NeedsTwoFactor -> _state.update {
                        // pendingUserId is dropped because the second factor is tied to the
                        // session, not to a user id.
                        it.copy(mode = AuthMode.TwoFactor, password = "", confirmation = "", code = "", pendingUserId = null)
                    }
                    is AuthOutcome.NeedsVerification -> _state.update {
                        // Step Code marks a registration; the Verify branch of submit reads it to
                        // choose the email for the follow-up sign-in.
                        it.copy(
                            mode = AuthMode.Verify,
                            step = if (current.mode == AuthMode.SignUp) RegistrationStep.Code else it.step,
                            // Use the sign-in identifier as the email only when it is one.
                            email = if (current.mode == AuthMode.SignIn && AuthUiState.validEmail(current.identifier)) {
                                current.identifier.trim()
                            } else {
                                it.email
                            },
                            code = "",
                            notice = outcome.message?.takeIf(String::isNotBlank),
                            pendingUserId = outcome.userId,
                        )
                    }
                    AuthOutcome.Success -> when {
                        current.mode == AuthMode.SignUp && current.step == RegistrationStep.Email -> _state.update {
                            it.copy(
                                step = RegistrationStep.Profile,
                                // The email's local part is the starting handle,
                                // limited to ASCII letters, digits and underscores.
                                username = it.username.ifBlank {
                                    // A local part such as "j.smith_92" becomes "jsmith_92"; an
                                    // already typed username is kept as is.
                                    it.email.substringBefore('@')
                                        .filter { c -> c.isLetterOrDigit() && c.code < 128 || c == '_' }
                                        .take(32)
                                },
                            )
                        }
                        current.mode == AuthMode.Forgot -> _state.update {
                            it.copy(mode = AuthMode.Reset, notice = NOTICE_CODE_SENT)
                        }
                        // After a reset, a fresh SignIn state is built with the email as
                        // identifier, which drops the new password, code and mode.
                        current.mode == AuthMode.Reset -> _state.value = AuthUiState(
                            identifier = current.email,
                            notice = NOTICE_PASSWORD_RESET,
                        )
                        else -> {
                            // Clear the secrets once signed in.
                            _state.update { it.copy(password = "", confirmation = "", code = "") }
                            // Capture the session's identity and generation before any
                            // await, so work for a replaced session is skipped.
                            val owner = session.selfId
                            // isCurrent is checked before the upload, after it, and after the
                            // profile update, so a sign-out or account switch meanwhile stops the
                            // remaining steps.
                            val generation = session.generation
                            current.avatarPath?.let { path ->
                                try {
                                    if (owner != null && session.isCurrent(owner, generation)) {
                                        // A null upload result skips the profile update.
                                        media.upload(File(path), avatarMime)
                                            // The session may have changed while uploading.
                                            ?.takeIf { session.isCurrent(owner, generation) }
                                            ?.let { avatar ->
                                                settings.updateProfile(ProfilePatchRequest(avatarUrl = avatar))
                                                if (session.isCurrent(owner, generation)) session.refreshProfile()
                                            }
                                    }
                                } finally {
                                    // The local copy is deleted whether or not the upload succeeded.
                                    File(path).delete()
                                    // Runs even if upload or updateProfile throws; the exception
                                    // still reaches the outer finally, which clears busy.
                                    _state.update { it.copy(avatarPath = null) }
                                }
                            }
                        }
                    }
                }
            } finally {
                // Cleared on every exit, including failures and cancellation, so the form never
                // stays locked.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Ignored while busy, during the countdown, or when no user id is pending.
     */
    fun resendCode() {
        val current = _state.value
        if (current.busy || current.resendSeconds > 0 || current.pendingUserId.isNullOrBlank()) return
        _state.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                when (val outcome = session.resendCode(current.pendingUserId)) {
                    AuthOutcome.Success -> {
                        // The countdown starts at 30 only after a successful resend; a failure
                        // leaves it at zero so the user can retry at once.
                        _state.update { it.copy(notice = NOTICE_CODE_SENT, resendSeconds = 30) }
                        cooldown?.cancel()
                        cooldown = viewModelScope.launch {
                            // Ticks once a second until zero. Any earlier job is cancelled first,
                            // so only one countdown runs at a time. coerceAtLeast keeps the value
                            // from going negative if the state was reset meanwhile.
                            while (_state.value.resendSeconds > 0) {
                                delay(1000)
                                _state.update { it.copy(resendSeconds = (it.resendSeconds - 1).coerceAtLeast(0)) }
                            }
                        }
                    }
                    is AuthOutcome.Failure -> _state.update { it.copy(error = outcome.message) }
                    else -> Unit
                }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * These keys are stored in notice or error, the same fields that otherwise hold
     * outcome.message text.
     */
    companion object {
        const val NOTICE_CODE_SENT = "@code-sent"
        const val NOTICE_PASSWORD_RESET = "@password-reset"
        const val ERROR_PHOTO = "@photo-error"
        const val ERROR_PHOTO_LARGE = "@photo-large"
    }
}
