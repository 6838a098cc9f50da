/*
 * Lists the six auth screens; canSubmit in AuthUiState checks each one.
 */
package ru.welvetec.android.ui.auth

enum class AuthMode {
    SignIn, SignUp, Verify, Forgot, Reset, TwoFactor
}
