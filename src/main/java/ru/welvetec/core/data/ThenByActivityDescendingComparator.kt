/*
 * Adds a tie-break to a given comparator: items it treats as equal are ordered by activityMillis,
 * newest first, so 200 sorts before 100.
 */
package ru.welvetec.core.data

import kotlin.comparisons.compareValues

class ThenByActivityDescendingComparator<T>(
    private val thisByDescending: java.util.Comparator<ChatListItem>,
) : Comparator<ChatListItem> {
    override fun compare(
        a: ChatListItem,
        b: ChatListItem,
    ): Int {
        val previousCompare = thisByDescending.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(b.activityMillis, a.activityMillis)
    }
}
