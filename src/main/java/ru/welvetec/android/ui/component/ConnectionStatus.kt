/*
 * Pairs each connection status with the string resource for its title and the drawable for its
 * icon.
 */
package ru.welvetec.android.ui.component

import ru.welvetec.android.R

internal enum class ConnectionStatus(
    val title: Int,
    val icon: Int,
) {
    Offline(R.string.connection_offline, R.drawable.ic_mw_wifi_off),
    Reconnecting(R.string.connection_reconnecting, R.drawable.ic_mw_refresh_cw),
    ServerUnavailable(R.string.connection_server_unavailable, R.drawable.ic_mw_server),
}
