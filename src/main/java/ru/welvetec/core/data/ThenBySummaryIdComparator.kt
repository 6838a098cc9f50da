/*
 * Adds a final tie-break to a given comparator, ordering items it treats as equal by summary id in
 * ascending order.
 */
package ru.welvetec.core.data

import kotlin.comparisons.compareValues

class ThenBySummaryIdComparator<T>(
    private val thisBy: java.util.Comparator<ChatListItem>,
) : Comparator<ChatListItem> {
    override fun compare(
        a: ChatListItem,
        b: ChatListItem,
    ): Int {
        val previousCompare = thisBy.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.summary.id, b.summary.id)
    }
}
