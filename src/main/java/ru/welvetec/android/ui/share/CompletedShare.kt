/*
 * Identifies a finished share by the account that sent it and the destination chat.
 */
package ru.welvetec.android.ui.share

data class CompletedShare(val owner: String, val chatId: String)
