/*
 * Wraps another call factory and tags each new request with the account snapshot that is current
 * when the call is created.
 */
package ru.welvetec.core.network.auth

import okhttp3.Call
import okhttp3.Request

class AccountCallFactory(private val delegate: Call.Factory) : Call.Factory {
    override fun newCall(request: Request): Call =
        delegate.newCall(
            request.newBuilder()
                .tag(AccountRequest::class.java, AccountRequests.capture())
                .build(),
        )
}
