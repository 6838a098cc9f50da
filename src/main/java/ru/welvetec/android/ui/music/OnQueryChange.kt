/*
 * Runs a debounced catalog search for a cleaned query and provider under one account session. It
 * stores the hits or a failure flag, and clears searching only while that session is current.
 */
package ru.welvetec.android.ui.music

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import ru.welvetec.core.network.auth.withAccount

internal suspend fun MusicViewModel.onQueryChange(account: String, generation: Long, clean: String, provider: String) {
    // Debounce typing before searching.
    delay(350)
    try {
        val hits = withAccount(account, generation) {
            repository.search(clean, provider)
        }
        currentCoroutineContext().ensureActive()
        if (session.isCurrent(account, generation)) local.value = local.value.copy(catalog = hits, searching = false)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (ignored: Exception) {
        if (session.isCurrent(account, generation)) local.value = local.value.copy(searching = false, searchFailed = true)
    }
}
