/*
 * Holds every auth form field, progress flag and message as one immutable value, and works out
 * from them whether the current mode and sign-up step may be submitted. canSubmit is computed
 * again on each read from mode, step and the fields, so a copy with new field values updates it
 * without extra state.
 */
package ru.welvetec.android.ui.auth

data class AuthUiState(
    val mode: AuthMode = AuthMode.SignIn,
    val step: RegistrationStep = RegistrationStep.Email,
    val identifier: String = "",
    val email: String = "",
    val username: String = "",
    val displayName: String = "",
    val password: String = "",
    val confirmation: String = "",
    val termsAccepted: Boolean = false,
    val code: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val pendingUserId: String? = null,
    val resendSeconds: Int = 0,
    val avatarPath: String? = null,
) {
    val canSubmit: Boolean
        get() = !busy && when (mode) {
            AuthMode.SignIn -> identifier.trim().length in 3..320 && password.length in 1..128
            AuthMode.SignUp -> when (step) {
                RegistrationStep.Email -> validEmail(email)
                RegistrationStep.Profile -> username.matches(Regex("""[a-zA-Z0-9_]{3,32}""")) && displayName.length <= 64
                RegistrationStep.Password -> password.length in 8..128 && password == confirmation && termsAccepted
                // The Code step never enables submit here, whatever code holds.
                RegistrationStep.Code -> false
            }
            AuthMode.Verify -> !pendingUserId.isNullOrBlank() && code.matches(Regex("""[0-9]{6}"""))
            // Either a 6-digit code or a 20-hex-digit code, ignoring dashes and whitespace
            AuthMode.TwoFactor -> code.trim().matches(Regex("""[0-9]{6}""")) || code.filterNot {
                it == '-' || it.isWhitespace()
            }.matches(Regex("""[0-9a-fA-F]{20}"""))
            AuthMode.Forgot -> validEmail(email)
            AuthMode.Reset -> validEmail(email) && code.matches(Regex("""[0-9]{6}""")) && password.length in 8..128
        }

    companion object {
        fun validEmail(value: String): Boolean = value.trim().length <= 320 && value.trim().matches(Regex("""[^\s@]+@[^\s@]+\.[^\s@]+"""))
    }
}
