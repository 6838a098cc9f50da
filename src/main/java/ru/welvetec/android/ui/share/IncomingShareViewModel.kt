/*
 * Holds one pending share draft and delivers it to a chat chosen by the signed-in account. A share
 * is offered, bound to an owner in prepareTargets, given a target and edited text, then sent.
 * Sending posts either the text alone or each file in turn, with progress kept in sentFiles. Once
 * sending starts or any file has gone out, offer, select and text leave the draft unchanged, so a
 * retry resumes instead of sending twice. Success clears the draft and publishes completed until
 * consume clears it, and a session change during sending drops the draft.
 */
package ru.welvetec.android.ui.share

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.MediaRepository
import ru.welvetec.core.data.MediaSendResult
import ru.welvetec.core.data.MessageRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.model.ChatSummary

@HiltViewModel
class IncomingShareViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val session: SessionRepository,
    private val chats: ChatRepository,
    private val messages: MessageRepository,
    private val media: MediaRepository,
) : ViewModel() {
    private val _draft = MutableStateFlow<ShareDraft?>(null)
    val draft: StateFlow<ShareDraft?> = _draft.asStateFlow()
    private val _completed = MutableStateFlow<CompletedShare?>(null)
    val completed: StateFlow<CompletedShare?> = _completed.asStateFlow()

    /**
     * Incremented before use, so the first offered draft gets requestId 1 and each later one a new
     * id.
     */
    private var nextRequestId = 0L

    /**
     * Returns false and keeps the current draft while it is sending or partly sent; otherwise
     * replaces any draft and takes its owner from session.selfId.
     */
    fun offer(content: SharedContent): Boolean {
        val current = _draft.value
        if (current?.sending == true || (current?.sentFiles ?: 0) > 0) return false
        _draft.value = ShareDraft(content, requestId = ++nextRequestId, owner = session.selfId)
        return true
    }

    fun targets(owner: String): Flow<List<ChatListItem>> = chats.observeChats(owner, null)

    /**
     * Yields the saved chat only for the current session's account; a draft owned by a different
     * account is discarded, and an ownerless one adopts this owner.
     */
    suspend fun prepareTargets(owner: String?): ChatSummary? {
        val current = _draft.value ?: return null
        if (session.selfId != owner) return null
        if (current.owner != null && current.owner != owner) {
            _draft.value = null
            return null
        }
        if (current.owner == null) _draft.value = current.copy(owner = owner)
        return chats.savedChat()
    }

    fun select(chatId: String) {
        val current = _draft.value ?: return
        if (!current.sending && current.sentFiles == 0) _draft.value = current.copy(target = chatId, failed = false)
    }

    fun text(value: String) {
        val current = _draft.value ?: return
        if (!current.sending && current.sentFiles == 0) {
            _draft.value = current.copy(content = current.content.copy(text = value))
        }
    }

    fun dismiss() {
        if (_draft.value?.sending != true) _draft.value = null
    }

    /**
     * compareAndSet clears only this exact result, so a newer completion posted in the meantime
     * survives.
     */
    fun consume(result: CompletedShare) { _completed.compareAndSet(result, null) }

    fun send(owner: String) {
        val current = _draft.value ?: return
        val target = current.target ?: return
        // Captured before launching so later isCurrent checks can detect a session switch during
        // sending.
        val generation = session.generation
        val text = current.content.text.trim()
        if (current.sending || current.owner != owner || !session.isCurrent(owner, generation)) return
        // For example, 15,501 characters after trimming is rejected, and blank text with no files
        // leaves nothing to send.
        if (text.length > MAX_SHARE_TEXT || (text.isBlank() && current.content.files.isEmpty())) return
        _draft.value = current.copy(sending = true, failed = false)
        viewModelScope.launch {
            var completed = false
            // Starts from the saved progress, so a retry skips files that were already delivered.
            var sentFiles = current.sentFiles
            try {
                completed = if (current.content.files.isEmpty()) {
                    messages.send(target, owner, text).isNotEmpty()
                } else {
                    // Only the first file carries the text as its caption.
                    while (sentFiles < current.content.files.size && session.isCurrent(owner, generation)) {
                        // On a retry with sentFiles 2 of 3, only the file at index 2 is sent, and
                        // its caption is empty, so the text is not repeated.
                        if (!sendFile(target, owner, generation, current.content.files[sentFiles], if (sentFiles == 0) text else "")) break
                        sentFiles++
                        _draft.value = current.copy(sentFiles = sentFiles, sending = true, failed = false)
                    }
                    // False when the loop stopped early on a failed file or a session change.
                    sentFiles == current.content.files.size
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other error leaves
                // completed false and is reported as a failed draft.
                throw cause
            } catch (_: Exception) {
                Unit
            }
            // After a session switch the draft is dropped rather than shown as failed to another
            // account.
            if (!session.isCurrent(owner, generation)) _draft.value = null
            else if (completed) {
                _draft.value = null
                _completed.value = CompletedShare(owner, target)
            } else _draft.value = current.copy(failed = true, sentFiles = sentFiles)
        }
    }

    /**
     * Returns false if the copy fails, for example when the file exceeds MAX_FILE_BYTES, or if the
     * session changed after copying.
     */
    private suspend fun sendFile(target: String, owner: String, generation: Long, uri: Uri, caption: String): Boolean {
        val mime = withContext(Dispatchers.IO) { MediaFiles.mimeOf(context, uri) }
        val file = MediaFiles.copyToCache(context, uri, MAX_FILE_BYTES) ?: return false
        return try {
            // The session is rechecked after the copy, which may be slow; this early return still
            // runs the finally block.
            if (!session.isCurrent(owner, generation)) return false
            media.send(target, owner, file, mime, caption) is MediaSendResult.Sent
        } finally {
            // The cached copy is deleted whether sending succeeded, failed or threw.
            file.delete()
        }
    }
}
