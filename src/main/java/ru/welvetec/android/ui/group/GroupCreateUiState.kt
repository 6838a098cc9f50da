/*
 * Immutable form state for a group: name, search query with its results, picked users, and flags
 * for searching, busy and failure.
 */
package ru.welvetec.android.ui.group

import ru.welvetec.core.model.User

data class GroupCreateUiState(
    val name: String = "",
    val query: String = "",
    val type: String = "simple",
    val results: List<User> = emptyList(),
    val picked: List<User> = emptyList(),
    val searching: Boolean = false,
    val searchFailed: Boolean = false,
    val busy: Boolean = false,
    val failed: Boolean = false,
) {
    /**
     * Needs only a non-blank name and no work in progress; picked users are not checked.
     */
    val canCreate: Boolean
        get() = name.isNotBlank() && !busy
}
