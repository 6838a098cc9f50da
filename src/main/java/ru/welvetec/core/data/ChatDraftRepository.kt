/*
 * Keeps per-account chat drafts as JSON in private shared preferences and reconciles them with the
 * server. Local edits go through a locked read-modify-write that bumps a change counter. A
 * collector started by start() reacts to that counter, and to sign-in and connectivity changes, by
 * pushing pending drafts to the server. The requests mutex serializes refresh and flush
 * round-trips. Preview subscribers re-scan storage whenever stored text changes.
 */
package ru.welvetec.core.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.welvetec.core.network.api.DraftRequest
import ru.welvetec.core.network.api.MessagesApi
import ru.welvetec.core.network.auth.withAccount
import ru.welvetec.core.network.socket.WelveTecSocket
import ru.welvetec.core.network.socket.SocketState

/**
 * Device-local hot cache plus best-effort server-side draft convergence.
 *
 * Server I/O happens outside the storage lock, is account-scoped, and every
 * successful async result reacquires the lock and re-proves account+epoch
 * before mutating local data.
 */
@Singleton
class ChatDraftRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val api: MessagesApi,
    private val session: SessionRepository,
    private val connectivity: ConnectivityMonitor,
    private val socket: WelveTecSocket
) {
    private val storage = context.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE)

    /**
     * Change counter whose ticks drive the debounced flush in start(); its value carries no
     * meaning.
     */
    private val changes = MutableStateFlow(0L)

    /**
     * Ticked only by store() when a draft's text differs, so that observePreviews re-scans
     * storage.
     */
    private val previewChanges = MutableStateFlow(0L)

    /**
     * Guards every read-modify-write of storage so that session checks and writes cannot
     * interleave.
     */
    private val storageLock = Any()

    /**
     * Serializes server round-trips so that refresh and flush never handle drafts concurrently.
     */
    private val requests = Mutex()

    internal fun start() {
        val signedInAccount =
            session.state.map { (it as? SessionState.SignedIn)?.user?.id }.distinctUntilChanged()
        val authenticated = socket.state.map { it is SocketState.Connected }.distinctUntilChanged()
        // The collector runs with its own scope, so calling start() twice starts two collectors.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // combine emits only after every source has emitted once, so the first flush waits
            // about 700 ms of quiet on changes. A socket reconnect re-emits and triggers a retry
            // even though its value is ignored.
            combine(
                signedInAccount,
                connectivity.online,
                authenticated,
                changes.debounce(700)
            ) { account, online, _, _ -> account.takeIf { online } }
                .collect { account ->
                    if (account != null) {
                        // The generation is read at emission time, so a sign-out during the flush
                        // makes isCurrent fail and stops it.
                        flush(
                            owner = account,
                            epoch = session.generation
                        )
                    }
                }
        }
    }

    fun cached(owner: String, chatId: String): String = read(key(owner, chatId)).text

    /**
     * Every previewChanges tick rescans all stored keys for the owner, and distinctUntilChanged
     * drops scans that give the same map.
     */
    fun observePreviews(owner: String): Flow<Map<String, String>> =
        previewChanges
            .map {
                val prefix = prefix(owner)
                storage.all.mapNotNull { (flatKey, raw) ->
                    if (!flatKey.startsWith(prefix)) return@mapNotNull null
                    // Unreadable entries decode to a default draft and are skipped when its text
                    // is blank.
                    val text = decode(raw as? String).text.trimStart()
                    if (text.isBlank()) {
                        null
                    } else {
                        // The chat id is the key minus the owner prefix. Text is cut to 180
                        // characters before line breaks become spaces, so the length stays 180.
                        flatKey.removePrefix(prefix) to
                            text.take(180).replace('\n', ' ').replace('\r', ' ')
                    }
                }.toMap()
            }.distinctUntilChanged().flowOn(Dispatchers.IO)

    fun edit(owner: String, epoch: Long, chatId: String, text: String) {
        update(owner, epoch, chatId) {
            // A whitespace-only edit is stored as an empty string.
            it.copy(text = text.ifBlank { "" })
        }
    }

    fun clearIfMatches(owner: String, epoch: Long, chatId: String, sent: String) {
        update(owner, epoch, chatId) {
            // Only the exact sent text is cleared, so anything typed after sending survives.
            if (it.text == sent) it.copy(text = "") else it
        }
    }

    private fun update(
        account: String,
        generation: Long,
        chatId: String,
        transform: (ChatDraft) -> ChatDraft
    ) = synchronized(storageLock) {
        // Writes from a stale account or generation are silently dropped.
        if (!session.isCurrent(account, generation)) return@synchronized
        val flatKey = key(account, chatId)
        val old = read(flatKey)
        val new = transform(old)
        // An unchanged draft neither writes nor schedules a flush.
        if (new != old) {
            store(flatKey, new, old.text)
            changes.update { it + 1L }
        }
    }

    suspend fun refresh(owner: String, epoch: Long, chatId: String): String? {
        // Offline, or after a failed or timed-out request, the method returns null and the caller
        // keeps its own text.
        if (!connectivity.online.value) return null
        val flatKey = key(owner, chatId)
        return requests.withLock {
            if (!session.isCurrent(owner, epoch)) return@withLock null
            val old = read(flatKey)
            if (old.pending) {
                // The user's unsent local text remains the source of truth.
                changes.update { it + 1L }
                return@withLock old.text
            }
            val remote =
                request {
                    withAccount(owner, epoch) {
                        api.draft(chatId).content
                    }
                } ?: return null

            // The lock is taken again only after the request, so the draft is re-read and compared
            // with the snapshot taken before it.
            synchronized(storageLock) {
                if (!session.isCurrent(owner, epoch)) return@withLock null
                val current = read(flatKey)
                if (current != old) return@withLock current.text

                // A local edit made during the request must not be erased.
                val updated = ChatDraft(text = remote, serverText = remote)
                store(flatKey, updated, current.text)
            }
            remote
        }
    }

    /**
     * Keys are snapshotted once. Each pending key is checked cheaply without the mutex, then
     * checked again under it, because refresh may have resolved it in the meantime.
     */
    internal suspend fun flush(owner: String, epoch: Long) {
        val prefix = prefix(owner)
        val keys = storage.all.keys.filter { it.startsWith(prefix) }
        for (flatKey in keys) {
            // A session change or going offline stops the whole pass, not just this key.
            if (!session.isCurrent(owner, epoch) || !connectivity.online.value) return
            if (!read(flatKey).pending) continue
            requests.withLock {
                if (!session.isCurrent(owner, epoch)) return@withLock
                val draft = read(flatKey)
                if (!draft.pending) return@withLock
                val chatId = flatKey.removePrefix(prefix)
                val ok =
                    request {
                        withAccount(owner, epoch) {
                            api.saveDraft(chatId, DraftRequest(draft.text))
                        }
                    }?.ok == true
                if (ok) {
                    synchronized(storageLock) {
                        if (!session.isCurrent(owner, epoch)) return@withLock
                        val current = read(flatKey)
                        // serverText becomes the text actually sent, not the current text. If the
                        // user typed during the save, the draft stays pending and another flush is
                        // scheduled.
                        val updated = current.copy(serverText = draft.text)
                        store(flatKey, updated, current.text)
                        if (updated.pending) changes.update { it + 1L }
                    }
                }
            }
        }
    }

    /**
     * A timeout or any failure yields null, but cancellation is rethrown so that callers' scopes
     * can still cancel.
     */
    private suspend fun <T> request(block: suspend () -> T): T? = try {
        withTimeoutOrNull(5_000) { block() }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) { null }

    private fun read(flatKey: String): ChatDraft =
        decode(storage.getString(flatKey, null))

    internal fun decode(raw: String?): ChatDraft =
        raw?.let { runCatching { Json.decodeFromString(ChatDraft.serializer(), it) }.getOrNull() }
            ?: ChatDraft()

    private fun store(flatKey: String, draft: ChatDraft, oldText: String) {
        storage.edit()
            .apply {
                // A draft equal to the default is removed instead of stored, so cleared drafts
                // leave no key.
                if (draft == ChatDraft()) {
                    remove(flatKey)
                } else {
                    putString(flatKey, Json.encodeToString(ChatDraft.serializer(), draft))
                }
            }
            .apply()
        if (draft.text != oldText) previewChanges.update { it + 1L }
    }

    // Length-prefixed account scope cannot collide with another account's chat.
    internal fun prefix(account: String): String = "${account.length}:$account"

    private fun key(account: String, chatId: String): String = prefix(account) + chatId
}
