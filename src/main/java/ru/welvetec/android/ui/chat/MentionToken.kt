/*
 * Holds a start and end position plus the query string of a mention.
 */
package ru.welvetec.android.ui.chat

data class MentionToken(val start: Int, val end: Int, val query: String)
