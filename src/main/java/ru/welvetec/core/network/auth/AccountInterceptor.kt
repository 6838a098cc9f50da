/*
 * Fails with IOException before proceeding when the request's tagged snapshot, or the captured one
 * if it is untagged, differs from the active account.
 */
package ru.welvetec.core.network.auth

import okhttp3.Interceptor
import okhttp3.Response

class AccountInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        AccountRequests.requireCurrent(
            request.tag(AccountRequest::class.java) ?: AccountRequests.capture(),
        )
        return chain.proceed(request)
    }
}
