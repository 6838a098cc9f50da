/*
 * Runs a block under the given account snapshot. It refuses to start if an enclosing snapshot
 * differs, and it checks again against the active account once the context is installed.
 */
@file:JvmName("AccountRequestsKt")

package ru.welvetec.core.network.auth

import java.io.IOException
import kotlinx.coroutines.withContext

suspend fun <T> withAccount(
    accountId: String?,
    generation: Long,
    block: suspend () -> T,
): T {
    val request = AccountRequest(accountId, generation)
    val inherited = AccountRequests.expected.get()
    if (inherited != null && inherited != request) {
        throw IOException("Account changed; request cancelled")
    }
    return withContext(AccountContext(request)) {
        AccountRequests.requireCurrent(request)
        block()
    }
}
