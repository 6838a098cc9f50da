/*
 * Adds a bearer token unless the request is marked no-auth. It checks the request's account
 * snapshot against the active account both before and after reading the token, so a request whose
 * account switched fails with IOException.
 */
package ru.welvetec.core.network.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import ru.welvetec.core.model.TokenStore

/** Adds the current access token on every request not marked with [NO_AUTH_HEADER]. */
@Singleton
class AuthInterceptor
    @Inject
    constructor(
        private val tokenStore: TokenStore,
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            if (request.header(NO_AUTH_HEADER) != null) {
                // The marker is removed so it never reaches the server, and these requests skip
                // the account checks entirely.
                return chain.proceed(request.newBuilder().removeHeader(NO_AUTH_HEADER).build())
            }
            val owner = request.tag(AccountRequest::class.java) ?: AccountRequests.capture()
            AccountRequests.requireCurrent(owner)
            // If there is no current token, the request goes out unchanged and without
            // Authorization.
            val token = runBlocking { tokenStore.current()?.accessToken } ?: return chain.proceed(request)
            // The token read blocks and the account may switch meanwhile, so the check repeats
            // before the header is attached.
            AccountRequests.requireCurrent(owner)
            return chain.proceed(
                request
                    .newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build(),
            )
        }

        companion object {
            /** Marks calls that must travel without an Authorization header. */
            const val NO_AUTH_HEADER = "X-WelveTec-No-Auth"
        }
    }
