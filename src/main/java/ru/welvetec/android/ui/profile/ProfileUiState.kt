/*
 * Holds the profile screen's state: the user, upcoming birthdays, common groups with their own
 * loading and error flags, a busy flag and an error message resource id.
 */
package ru.welvetec.android.ui.profile

import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.CommonGroup

data class ProfileUiState(
    val user: User? = null,
    val isSelf: Boolean = false,
    val birthdays: List<User> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: Int? = null,
    // Общие группы с пользователем.
    val groups: List<CommonGroup> = emptyList(),
    val groupsError: Boolean = false,
    val groupsLoading: Boolean = false,
)
