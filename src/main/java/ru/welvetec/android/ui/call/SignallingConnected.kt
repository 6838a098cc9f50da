package ru.welvetec.android.ui.call

import ru.welvetec.core.network.socket.SocketState

/** True when the transport reports connected and the session's socket is connected as well. */
internal fun isSignallingConnected(session: DirectCallSession, transport: SocketState): Boolean =
    transport == SocketState.Connected && session.socket.isConnected()
