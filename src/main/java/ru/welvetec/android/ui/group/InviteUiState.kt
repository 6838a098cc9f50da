package ru.welvetec.android.ui.group

import ru.welvetec.core.network.api.InvitePreview

/** UI state of the invite preview/join screen. */
data class InviteUiState(
    val preview: InvitePreview? = null,
    val loading: Boolean = true,
    val joining: Boolean = false,
    val invalid: Boolean = false,
)
