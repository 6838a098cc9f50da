/*
 * Four session states; sealed, so a when over them needs no else branch, and only SignedIn carries
 * a User.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.User

sealed interface SessionState {
    data object Unknown : SessionState
    data object SignedOut : SessionState
    data class SignedIn(val user: User) : SessionState
    data class NeedsVerification(
        val userId: String,
        val message: String,
    ) : SessionState
}
