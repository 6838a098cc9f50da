/*
 * Tracks whether the device's default network has internet, exposing it as a StateFlow that starts
 * from the given network and online values.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Учитываются только события текущей основной сети, остальные игнорируются.
class DefaultInternetState(initialNetwork: Long? = null, initialOnline: Boolean = false) {
  private var defaultNetwork: Long? = initialNetwork
  private val _online = MutableStateFlow(initialOnline)
  val online: StateFlow<Boolean> = _online.asStateFlow()

  /**
   * Only records which network is now the default; online stays unchanged until a capabilities
   * call for that same network arrives.
   */
  fun available(network: Long) {
    defaultNetwork = network
  }

  fun capabilities(network: Long, internet: Boolean) {
    if (defaultNetwork == network) _online.value = internet
  }

  fun lost(network: Long) {
    if (defaultNetwork == network) { defaultNetwork = null; _online.value = false }
  }
}
