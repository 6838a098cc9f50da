/*
 * Watches session state and compares each emission with the last account and generation it saw.
 * When either differs, it cancels the running search and inbox jobs and resets search, selection
 * and discovery state. That last pair is kept in shared Ref holders, so it carries over between
 * emissions.
 */
package ru.welvetec.android.ui.chats

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.data.SessionState

private class SessionCollector(
    private val viewModel: ChatListViewModel,
    private val account: Ref.ObjectRef<String?>,
    private val generation: Ref.LongRef,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        // Reset per-account state when the signed-in account or its session generation changes.
        if (viewModel.session.selfId != account.element || viewModel.session.generation != generation.element) {
            account.element = viewModel.session.selfId
            generation.element = viewModel.session.generation
            viewModel.searchJob?.cancel()
            viewModel.inboxJob?.cancel()
            viewModel.searchText = ""
            viewModel._selection.value = InboxSelection()
            viewModel.discoveryState.value = DiscoveryUiState()
            // Folders are reloaded only when an account is signed in.
            if (account.element != null) viewModel.refreshFolders()
        }
    }
}
