package ru.welvetec.android.ui.notes

/**
 * Initial state is loading, with no notes and not ready.
 */
data class NotesUiState(
    val loading: Boolean = true,
    val offline: Boolean = false,
    val notes: List<NoteItem> = emptyList(),
    val query: String = "",
    val sort: NoteSort = NoteSort.Updated,
    val grid: Boolean = true,
    val ready: Boolean = false,
) {
    /** How many of the listed notes carry each tag, most used first. */
    val tagCounts: Map<String, Int>
        get() = notes.flatMap { it.meta.tags }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.associate { it.key to it.value }
}
