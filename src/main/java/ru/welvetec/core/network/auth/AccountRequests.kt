/*
 * Holds the global active account snapshot and a per-thread expected one. capture prefers the
 * thread's value, and requireCurrent throws IOException on any mismatch.
 */
package ru.welvetec.core.network.auth

import java.io.IOException

object AccountRequests {
    @Volatile
    var active: AccountRequest = AccountRequest(null, 0L)

    internal val expected: ThreadLocal<AccountRequest> = ThreadLocal()

    fun capture(): AccountRequest = expected.get() ?: active

    fun requireCurrent(request: AccountRequest) {
        if (request != active) {
            throw IOException("Account changed; request cancelled")
        }
    }
}
