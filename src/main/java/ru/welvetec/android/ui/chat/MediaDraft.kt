/*
 * Holds a pending media send with its caption and mode, tagged with chat, account, epoch and
 * scope.
 */
package ru.welvetec.android.ui.chat

import java.io.File
import ru.welvetec.core.data.MediaMarker

data class MediaDraft(
    val file: File,
    val mimeType: String?,
    val marker: MediaMarker,
    val caption: String,
    val mode: Composing,
    val chatId: String,
    val owner: String,
    val epoch: Long,
    val scope: Long,
) {
    /**
     * All four tags must equal the given values; any mismatch means the draft belongs to another
     * context.
     */
    fun matches(chat: String, account: String, generation: Long, activeScope: Long): Boolean =
        chatId == chat && owner == account && epoch == generation && scope == activeScope
}
