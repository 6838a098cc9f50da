/*
 * Reloads the channels each time the socket reports Connected, but only while channels are open
 * and the model is current.
 */
package ru.welvetec.android.ui.group

import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.network.socket.SocketState

internal class GroupSocketStateCollector(
  private val model: GroupViewModel,
) : FlowCollector<SocketState> {
  override suspend fun emit(value: SocketState) {
                if (value == SocketState.Connected && model.channelsOpened && model.isCurrent) model.loadChannels()
            }
}
