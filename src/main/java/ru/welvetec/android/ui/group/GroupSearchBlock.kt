/*
 * Looks up users for a search term under the account and the model's epoch, and stores only
 * results that are not already group members. A failure other than cancellation clears the
 * searching and busy flags and shows FAILED.
 */
package ru.welvetec.android.ui.group

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import ru.welvetec.core.network.auth.withAccount

internal class GroupSearchBlock(
  private val account: String,
  private val model: GroupViewModel,
  private val clean: String,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
                // A cancellation during this 300 ms wait means no request is made.
                delay(300); try {
                    val found = withAccount(account, model.epoch) { model.usersApi.search(clean) }; currentCoroutineContext().ensureActive()
                    // Results for a model that is no longer current are dropped, and state is left
                    // alone.
                    if (!model.isCurrent) return
                    // Members are matched by id. For example, found ids 1, 2 and 3 with member 2
                    // leave search holding 1 and 3.
                    val members = model.state.value.members.mapTo(mutableSetOf()) { it.id }
                    model.local.value = model.local.value.copy(
                        search = found.filterNot { it.id in members },
                        searching = false,
                    )
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    if (model.isCurrent) model.local.value = model.local.value.copy(
                        message = GroupViewModel.FAILED,
                        searching = false,
                        busy = false,
                    )
                }
            }
}
