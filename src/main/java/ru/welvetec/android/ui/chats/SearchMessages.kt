package ru.welvetec.android.ui.chats

import ru.welvetec.core.data.DiscoveryRepository
import ru.welvetec.core.network.api.MessageSearchHit

/** Searches messages for the cleaned query through the discovery repository. */
internal suspend fun ChatListViewModel.searchMessages(clean: String): List<MessageSearchHit> =
    discovery.messages(clean)
