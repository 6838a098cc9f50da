/*
 * Syncs the repository under one account session and records the outcome on local state.
 * Refreshing is always cleared, and offline is set when the sync reports incomplete or throws,
 * unless the session has since changed.
 */
package ru.welvetec.android.ui.music

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.welvetec.core.network.auth.withAccount

internal suspend fun MusicViewModel.refresh(account: String, generation: Long) {
    try {
        val complete = withAccount(account, generation) {
            repository.sync()
        }
        currentCoroutineContext().ensureActive()
        if (session.isCurrent(account, generation)) {
            // A false result from sync becomes offline = true, so a partial sync is shown as
            // offline.
            local.value = local.value.copy(refreshing = false, offline = !complete)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (ignored: Exception) {
        if (session.isCurrent(account, generation)) {
            local.value = local.value.copy(refreshing = false, offline = true)
        }
    }
}
