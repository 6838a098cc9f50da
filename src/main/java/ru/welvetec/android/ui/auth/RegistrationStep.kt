/*
 * Orders the sign-up stages; canSubmit reads these only when mode is SignUp.
 */
package ru.welvetec.android.ui.auth

enum class RegistrationStep {
    Email, Profile, Password, Code
}
