/*
 * Coroutine element that puts its account snapshot into AccountRequests.expected whenever the
 * coroutine runs on a thread, and restores the thread's earlier value when it leaves, so capture()
 * sees the coroutine's account.
 */
package ru.welvetec.core.network.auth

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal class AccountContext(
    private val request: AccountRequest,
) : AbstractCoroutineContextElement(Key),
    ThreadContextElement<AccountRequest?> {
    override fun updateThreadContext(context: CoroutineContext): AccountRequest? {
        val previous = AccountRequests.expected.get()
        AccountRequests.expected.set(request)
        // The returned value comes back as oldState, so nested contexts on one thread unwind in
        // order.
        return previous
    }

    override fun restoreThreadContext(
        context: CoroutineContext,
        oldState: AccountRequest?,
    ) {
        AccountRequests.expected.set(oldState)
    }

    companion object Key : CoroutineContext.Key<AccountContext>
}
