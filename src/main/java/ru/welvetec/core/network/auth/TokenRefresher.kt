/*
 * Refreshes the stored tokens through the auth API, one caller at a time behind a single mutex.
 * Each attempt is tied to the account request captured when the call starts. It gives up and
 * returns null when that request stops being the active one, or when the store changes while the
 * refresh is in flight.
 */
package ru.welvetec.core.network.auth

import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.model.Tokens
import ru.welvetec.core.network.api.AuthApi
import ru.welvetec.core.network.api.RefreshRequest

@Singleton
class TokenRefresher @Inject constructor(
    private val tokenStore: TokenStore,
    private val authApi: AuthApi,
) {
    private val mutex = Mutex()

    suspend fun refresh(
        usedAccessToken: String?,
        owner: AccountRequest = AccountRequests.capture(),
    ): Tokens? = mutex.withLock {
        // The owner is checked both before and after reading the store, so a switch of the active
        // request while this call waits on the mutex yields null.
        if (owner != AccountRequests.active) return null
        val current = tokenStore.current() ?: return null
        if (owner != AccountRequests.active) return null
        // Tokens were already refreshed by another caller since the request was made
        if (usedAccessToken != null && current.accessToken != usedAccessToken) return current
        try {
            val response = withAccount(owner.accountId, owner.generation) {
                authApi.refresh(RefreshRequest(current.refreshToken))
            }
            // When the response carries no new refresh token, the current one is kept.
            val updated = Tokens(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken ?: current.refreshToken,
            )
            if (owner != AccountRequests.active) return null
            // Stores the new tokens only if nothing replaced the current ones during the network
            // call; otherwise null is returned.
            if (tokenStore.current() != current) return null
            return if (tokenStore.replace(current, updated)) updated else null
        } catch (t: HttpException) {
            // Only 401 and 403 clear the tokens; any other HTTP error, for example 500, returns
            // null and leaves them stored.
            if (t.code() != 401 && t.code() != 403) return null
            // The refresh token was rejected, so the stored tokens are cleared
            if (owner == AccountRequests.active) tokenStore.replace(current, null)
            return null
        } catch (_: IOException) {
            // Network failures leave the stored tokens untouched.
            return null
        }
    }
}
