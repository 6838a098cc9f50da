/*
 * Hangs up with the connection-lost message only while the operation is current.
 */
package ru.welvetec.android.ui.call

import ru.welvetec.android.R

internal fun hangUpIfCurrent(call: DirectCallSession, operation: Long) {
    if (call.current(operation)) call.hangUp(R.string.call_connection_lost)
}
