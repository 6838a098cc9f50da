/*
 * Handles a rejected response by asking the refresher for a new token and retrying the request
 * once with it. Returning null means no retry, and the failed response is delivered.
 */
package ru.welvetec.core.network.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/** Refreshes the access token at most once per rejected request. */
@Singleton
class TokenAuthenticator
    @Inject
    constructor(
        private val refresher: TokenRefresher,
    ) : Authenticator {
        override fun authenticate(
            route: Route?,
            response: Response,
        ): Request? {
            // The count includes this response, so a value of 2 or more means a retry already
            // happened and no further refresh is made.
            if (response.responseCount() > 1) return null
            // Requests without an account tag are never refreshed.
            val owner = response.request.tag(AccountRequest::class.java) ?: return null
            if (owner != AccountRequests.active) return null
            val used = response.request.header("Authorization")?.removePrefix("Bearer ")?.trim()
            val refreshed = runBlocking { refresher.refresh(used, owner) } ?: return null
            // The account may have switched during the blocking refresh, so a token must not be
            // retried for a stale owner.
            if (owner != AccountRequests.active) return null
            // An unchanged token means the refresh produced nothing new, and a retry would be
            // rejected again.
            if (refreshed.accessToken == used) return null
            return response.request
                .newBuilder()
                .header("Authorization", "Bearer ${refreshed.accessToken}")
                .build()
        }

        // Walks the priorResponse links, so an original 401 plus one retried 401 gives 2.
        private fun Response.responseCount(): Int {
            var count = 1
            var prior = priorResponse
            while (prior != null) {
                count++
                prior = prior.priorResponse
            }
            return count
        }
    }
