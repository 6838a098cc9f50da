/*
 * Holds one share's content with its chosen target, sent-file count, sending and failure flags.
 */
package ru.welvetec.android.ui.share

data class ShareDraft(
    val content: SharedContent,
    val target: String? = null,
    val sentFiles: Int = 0,
    val sending: Boolean = false,
    val failed: Boolean = false,
    val requestId: Long = 0L,
    val owner: String? = null
)
