/*
 * Names five call stages: Incoming, Preparing, Dialing, Connecting and Connected.
 */
package ru.welvetec.android.ui.call

enum class CallPhase {
    Incoming,
    Preparing,
    Dialing,
    Connecting,
    Connected
}
