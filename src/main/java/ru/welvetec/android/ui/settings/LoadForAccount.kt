/*
 * Runs one account-scoped load under withAccount for the view model's current epoch. Timeouts and
 * ordinary exceptions become a "failed" message, and loading and busy are cleared, but only while
 * isCurrent still holds. Cancellation is rethrown.
 */
package ru.welvetec.android.ui.settings

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.welvetec.core.network.auth.withAccount

/** Witnesses the generation; any failure that escaped to here is terminal for THIS load. */
internal suspend fun CoroutineScope.loadForAccount(
    account: String,
    viewModel: SettingsViewModel,
    block: suspend CoroutineScope.() -> Unit,
) {
    try {
        withAccount(account, viewModel.epoch) { block() }
        // If the coroutine was cancelled while the block ran, this throws, and the rethrow below
        // propagates it instead of ending quietly.
        currentCoroutineContext().ensureActive()
    } catch (timeout: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so this catch must stay ahead
        // of the rethrow.
        if (viewModel.isCurrent()) {
            viewModel.local.value = viewModel.local.value
                .copy(loading = false, busy = false, message = "failed")
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        // A stale load leaves the newer account's slice untouched.
        if (viewModel.isCurrent()) {
            viewModel.local.value = viewModel.local.value
                .copy(loading = false, busy = false, message = "failed")
        }
    }
}
