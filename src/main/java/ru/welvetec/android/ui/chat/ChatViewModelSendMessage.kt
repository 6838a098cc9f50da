/*
 * Sends a message or reply, or applies an edit, then reconciles the composer and stored draft with
 * the state found after the call returns. Composer cleanup requires the same chat, text, mode and
 * draft revision captured before sending; errors surface only for the open chat.
 */
package ru.welvetec.android.ui.chat

import java.util.concurrent.CancellationException

private suspend fun ChatViewModel.sendMessage(
    mode: Composing,
    text: String,
    id: String,
    selfId: String,
    epoch: Long,
    original: String,
    revision: Long,
) {
    try {
        // Edits report success as a boolean; sends count as successful when the returned value is
        // non-empty.
        val sent = if (mode is Composing.Edit) {
            messages.edit(mode.message.id, text)
        } else {
            val replyTo = (mode as? Composing.Reply)?.to?.id
            messages.send(id, selfId, text, replyTo).isNotEmpty()
        }
        // A result for a changed account session updates nothing.
        if (!session.isCurrent(selfId, epoch)) return
        val currentChat = chatId.value == id
        val composerUnchanged = currentChat &&
            composer.value == original &&
            composing.value == mode &&
            draftRevision == revision
        // A successful send clears the stored draft of the original chat, even when another chat is open now.
        if (sent && mode !is Composing.Edit && (!currentChat || composerUnchanged)) {
            drafts.clearIfMatches(selfId, epoch, id, original)
        }
        if (currentChat) {
            if (sent) {
                if (composerUnchanged) finishComposer(mode, id)
            } else {
                reportMutationError(
                    if (mode is Composing.Edit) {
                        "Не удалось изменить сообщение"
                    } else {
                        "Не удалось сохранить сообщение"
                    },
                )
            }
        }
    } catch (cause: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw cause
    } catch (exception: Exception) {
        if (chatId.value == id && session.isCurrent(selfId, epoch)) {
            reportMutationError("Не удалось сохранить сообщение")
        }
    } finally {
        // Runs on every exit, including the early return.
        submitting = false
    }
}
