package ru.welvetec.android.ui.chat

import java.util.concurrent.CancellationException

import ru.welvetec.android.R
import ru.welvetec.core.network.auth.withAccount

/** Resolves `@username` to a user id with the owner's account and hands it to [onResolved] while the chat is still current. */
private suspend fun ChatViewModel.resolveMention(
    owner: String,
    epoch: Long,
    id: String,
    username: String,
    onResolved: (String) -> Unit,
) {
    try {
        val profile = withAccount(owner, epoch) { usersApi.byUsername(username) }
        // The lookup can outlast a chat switch or account change, so the result is dropped unless
        // both still match.
        if (id != chatId.value || !session.isCurrent(owner, epoch)) return
        if (profile.username.equals(username, ignoreCase = true) && profile.id.isNotBlank()) {
            onResolved(profile.id)
        }
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed lookup.
        throw cause
    } catch (_: Exception) {
        if (id == chatId.value && session.isCurrent(owner, epoch)) {
            reportMutationError(R.string.mention_profile_failed)
        }
    }
}
