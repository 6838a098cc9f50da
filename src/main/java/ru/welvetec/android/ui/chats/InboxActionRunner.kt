/*
 * Applies an inbox action to a set of chats for a fixed account and session generation, then
 * publishes the failures as the new selection. Mark-read is one batched call. Other actions run
 * chat by chat and stop early when the session changes, the device goes offline or an IOException
 * occurs.
 */
package ru.welvetec.android.ui.chats

import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

import ru.welvetec.core.network.auth.withAccount

private class InboxActionRunner(
    private val targets: Set<String>,
    private val action: InboxAction,
    private val account: String,
    private val generation: Long,
    private val viewModel: ChatListViewModel,
) {
    suspend fun run() {
        // Every target starts out counted as failed, and each confirmed chat is removed, so 5
        // targets with 3 done before an IOException give 3 succeeded and 2 failed.
        val failed = targets.toMutableSet()
        try {
            if (action == InboxAction.MarkRead) {
                withAccount(account, generation) { viewModel.chats.markRead(targets, account, Instant.now().toString()) }
                // Reached only if markRead returns normally; a throw leaves every target failed.
                failed.clear()
            } else {
                for (chatId in targets) {
                    if (!viewModel.session.isCurrent(account, generation) || !viewModel.connectivity.online.value) break
                    try {
                        withAccount(account, generation) {
                            if (action == InboxAction.Delete) viewModel.chats.delete(chatId)
                            else viewModel.chats.setArchived(chatId, action == InboxAction.Archive)
                        }
                        failed.remove(chatId)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the generic handler below does not count it
                        // as a per-chat failure.
                        throw error
                    } catch (error: IOException) {
                        // Stop on a network error; the remaining chats stay marked as failed.
                        break
                    } catch (error: Exception) {
                        // Isolated per-chat failure.
                    }
                }
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        } finally {
            // Results are published only while the same account and generation are current, so a
            // late result cannot overwrite another session's selection.
            if (viewModel.session.isCurrent(account, generation)) {
                viewModel._selection.value = InboxSelection(
                    // The chats that failed stay selected, so the action can be tried again.
                    ids = failed,
                    result = InboxResult(action, targets.size - failed.size, failed.size),
                )
            }
        }
    }
}
