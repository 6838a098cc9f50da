package ru.welvetec.core.network.socket

/**
 * Only Down carries data, a reason string; the other states are singletons.
 */
sealed interface SocketState {
    data object Connecting : SocketState
    data object Connected : SocketState
    data object Disconnected : SocketState

    /** Socket is down; [reason] describes why. */
    data class Down(val reason: String) : SocketState
}
