/*
 * Describes an offered call: chat id, calling peer, and whether video was requested.
 */
package ru.welvetec.android.ui.call

data class IncomingCall(val chatId: String, val peer: CallPeer, val video: Boolean)
