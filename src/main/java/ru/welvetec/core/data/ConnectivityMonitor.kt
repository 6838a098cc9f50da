/*
 * Publishes whether the default network has internet capability as a StateFlow. At construction it
 * seeds DefaultInternetState from the currently active network, then registers a default-network
 * callback. That callback forwards availability, capability and loss events into the same state,
 * each keyed by network handle, and online exposes the state's flow.
 */
package ru.welvetec.core.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class ConnectivityMonitor @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val initialNetwork = manager.activeNetwork
    /**
     * The initial capability is false when there is no active network or its capabilities are
     * null.
     */
    private val state = DefaultInternetState(
        initialNetwork?.networkHandle,
        initialNetwork
            ?.let(manager::getNetworkCapabilities)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
    )

    val online: StateFlow<Boolean> = state.online

    init {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                state.available(network.networkHandle)
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                state.capabilities(
                    network.networkHandle,
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                )
            }

            override fun onLost(network: Network) {
                state.lost(network.networkHandle)
            }
        }

        // Registered once for this singleton's lifetime and never unregistered.
        manager.registerDefaultNetworkCallback(callback)
    }
}
