/*
 * Orders chat list items by pinned value, descending, by swapping the compared arguments.
 */
package ru.welvetec.core.data

import kotlin.comparisons.compareValues

class PinnedDescendingComparator<T> : Comparator<ChatListItem> {
    override fun compare(
        a: ChatListItem,
        b: ChatListItem,
    ): Int = compareValues(b.pinned, a.pinned)
}
