/*
 * Forwards the message lists of group groupId from groups.observeMessages into the collector; with
 * a null id it emits one empty list.
 */
package ru.welvetec.android.ui.group

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import ru.welvetec.core.model.Message

internal suspend fun GroupViewModel.observeMessagesFlow(collector: FlowCollector<List<Message>>, groupId: String?) {
    return collector.emitAll(if (groupId == null) flowOf(emptyList()) else groups.observeMessages(groupId))
}
