/*
 * Runs a caller's suspend block under the account and the model's epoch. Any failure other than
 * cancellation shows the FAILED message and clears the loading, searching and busy flags, but only
 * while the model is current.
 */
package ru.welvetec.android.ui.group

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.welvetec.core.network.auth.withAccount

internal class GroupLaunchForAccountBlock(
  private val account: String,
  private val model: GroupViewModel,
  private val block: suspend CoroutineScope.() -> Unit,
) {
  suspend operator fun invoke(scope: CoroutineScope) { try {
                // ensureActive turns a cancellation that came during the call into a
                // CancellationException, which is rethrown rather than shown as a failure.
                withAccount(account, model.epoch) { block(scope) }; currentCoroutineContext().ensureActive()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (model.isCurrent) model.local.value = model.local.value.copy(
                    loading = false,
                    message = GroupViewModel.FAILED,
                    searching = false,
                    busy = false,
                )
            }
  }
}
