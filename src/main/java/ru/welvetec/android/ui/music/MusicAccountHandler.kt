/*
 * For each account value, cancels the model's search and upload jobs and resets local UI state,
 * then for a non-null account runs the repository sync under withAccount and records the outcome
 * as loading and offline flags.
 */
package ru.welvetec.android.ui.music

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import ru.welvetec.core.network.auth.withAccount

// Сбрасывает локальное состояние при смене аккаунта и синхронизирует библиотеку.
internal class MusicAccountHandler(private val model: MusicViewModel) {
    suspend operator fun invoke(account: String?) {
        model.searchJob?.cancel()
        model.uploadJob?.cancel()
        model.local.value = MusicUiState()
        // A null account stops after the reset, leaving the fresh default state.
        if (account == null) return

        // The generation is captured before syncing, so isCurrent can drop a result that arrives
        // after the session has moved on.
        val generation = model.session.generation
        try {
            val ok = withAccount(account, generation) { model.repository.sync() }
            // Throws if this coroutine was cancelled during the sync, so a stale result is never
            // written.
            coroutineContext.ensureActive()
            if (model.session.isCurrent(account, generation)) {
                model.local.value = model.local.value.copy(loading = false, offline = !ok)
            }
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not report it as offline.
            throw cancel
        } catch (e: Exception) {
            // Any other failure marks the screen offline, but only for the still-current session.
            if (model.session.isCurrent(account, generation)) {
                model.local.value = model.local.value.copy(loading = false, offline = true)
            }
        }
    }
}
