/*
 * Page load result: items loaded, whether more exist, offline flag.
 */
package ru.welvetec.core.data

data class HistoryPage(val loaded: Int, val hasMore: Boolean, val offline: Boolean = false)
