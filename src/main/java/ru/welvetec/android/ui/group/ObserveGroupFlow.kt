/*
 * Forwards the summaries of group groupId from groups.observe into the collector; with a null id
 * it emits one null and returns.
 */
package ru.welvetec.android.ui.group

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import ru.welvetec.core.model.ChatSummary

internal suspend fun GroupViewModel.observeGroupFlow(collector: FlowCollector<ChatSummary?>, groupId: String?) {
    return collector.emitAll(if (groupId == null) flowOf(null) else groups.observe(groupId))
}
