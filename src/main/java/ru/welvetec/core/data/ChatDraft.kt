package ru.welvetec.core.data

import kotlinx.serialization.Serializable

/** Черновик и текст, известный серверу. */
@Serializable
data class ChatDraft(val text: String = "", val serverText: String = "") {
    /**
     * True when text differs from serverText. Two default drafts are both "", so neither is
     * pending.
     */
    val pending: Boolean get() = text != serverText
}
