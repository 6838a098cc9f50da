/*
 * Possible results of authentication; only Failure carries an offline flag, which defaults to
 * false.
 */
package ru.welvetec.core.data

/** Исход аутентификации. */
sealed interface AuthOutcome {
    data object Success : AuthOutcome
    data object NeedsTwoFactor : AuthOutcome
    data class NeedsVerification(val userId: String, val message: String) : AuthOutcome
    data class Failure(val message: String, val offline: Boolean = false) : AuthOutcome
}
