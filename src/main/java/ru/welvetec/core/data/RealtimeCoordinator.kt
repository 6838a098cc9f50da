/*
 * Bridges the realtime socket to the local repositories. Once started, it routes each socket event
 * for the signed-in account into the chat and message repositories, keeps per-chat typing sets,
 * and republishes selected events as ConversationEvent. start() launches long-lived collectors on
 * one IO scope: one resets typing when the account changes, one dispatches events through handle,
 * and one flushes pending work and resyncs on each Connected state. handle reads the session's
 * self id and generation when an event arrives, so emitted events can be checked against the
 * session that is current after the repository writes. The JSON helpers turn malformed fields into
 * null, so a bad payload is skipped instead of thrown.
 */
package ru.welvetec.core.data

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.welvetec.core.model.Message
import ru.welvetec.core.network.socket.WelveTecSocket
import ru.welvetec.core.network.socket.SocketEvent
import ru.welvetec.core.network.socket.SocketState

@Singleton
class RealtimeCoordinator @Inject constructor(
    private val socket: WelveTecSocket,
    private val chatRepository: ChatRepository,
    private val messageRepository: MessageRepository,
    private val messageSync: MessageSyncRepository,
    private val session: SessionRepository,
    private val json: Json,
    private val drafts: ChatDraftRepository,
) {
    @Volatile private var started = false
    /**
     * With a SupervisorJob, one collector failing does not cancel its sibling collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _typing = MutableStateFlow(TypingState())
    val typing: StateFlow<TypingState> = _typing.asStateFlow()

    /**
     * With no replay, a subscriber sees only events emitted after it subscribes. Up to 32
     * undelivered events are buffered, and past that the oldest are dropped, so tryEmit never
     * fails here.
     */
    private val _conversations = MutableSharedFlow<ConversationEvent>(
        replay = 0, extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val conversations: SharedFlow<ConversationEvent> = _conversations.asSharedFlow()

    /** Состояние соединения сокета. */
    val connection: StateFlow<SocketState> = socket.state

    @Synchronized
    fun start() {
        if (started) return
        started = true
        drafts.start()

        // Releases in-flight messages once at startup, before any account change arrives.
        scope.launch { messageRepository.releaseInFlight() }

        scope.launch {
            // Every accountId emission clears typing, including null on sign-out. In-flight
            // messages are released only when an account is present.
            session.accountId.collect {
                _typing.value = TypingState()
                if (it != null) messageRepository.releaseInFlight()
            }
        }

        scope.launch {
            socket.events.collect(::handle)
        }

        // При каждом подключении: отправить отложенные прочтения, выгрузить outbox
        // и досинхронизировать чаты и сообщения.
        scope.launch {
            // Each transition into Connected, including reconnects, runs these four steps in
            // order. They run sequentially inside one collector, so a slow sync delays handling of
            // the next Connected state.
            socket.state.filterIsInstance<SocketState.Connected>().collect {
                socket.flushReads()
                messageRepository.flushOutbox()
                chatRepository.sync()
                messageSync.syncAll()
            }
        }
    }

    private suspend fun handle(event: SocketEvent) {
        // Events with no accountId are dropped.
        val owner = event.accountId ?: return
        // Обрабатываем только события текущего аккаунта; события чужого (например, после
        // смены аккаунта) отбрасываем.
        if (owner != session.selfId) return
        // The generation is captured before the suspending repository calls. isCurrent(owner, gen)
        // then stops an event from being published if the session changed meanwhile.
        val gen = session.generation
        val payload = event.payload as? JsonObject ?: return
        when (event.name) {
            "message:new" -> {
                val msg = payload.asMessage() ?: return
                messageRepository.applyIncoming(msg, owner)
                // Наружу сигналим только чужие входящие; собственное эхо пропускаем.
                if (msg.senderId != owner && session.isCurrent(owner, gen)) {
                    _conversations.tryEmit(ConversationEvent.Incoming(owner, gen, msg))
                }
            }
            "message:updated" -> payload.asMessage()?.let { messageRepository.applyUpdated(it, owner) }
            "message:pinned" -> payload["message"]?.let { element ->
                (element as? JsonObject)?.asMessage()?.let { messageRepository.applyUpdated(it, owner) }
            }
            "message:deleted" -> {
                // The id is accepted under either key, and "id" takes precedence.
                val id = payload.string("id") ?: payload.string("messageId") ?: return
                messageRepository.applyDeleted(id, owner)
            }
            "user:status" -> {
                val userId = payload.string("userId") ?: payload.string("id") ?: return
                // A missing or non-boolean isOnline drops the event. lastSeen may be null.
                val isOnline = payload.bool("isOnline") ?: return
                val lastSeen = payload.string("lastSeen")
                chatRepository.applyPresence(userId, isOnline, lastSeen, owner)
            }
            "chat:read" -> {
                val chatId = payload.string("chatId") ?: return
                val userId = payload.string("userId") ?: return
                val lastReadAt = payload.string("lastReadAt")
                chatRepository.applyRead(chatId, userId, lastReadAt, owner)
                // Наружу сигналим только собственные прочтения (userId == owner).
                if (userId == owner && session.isCurrent(owner, gen)) {
                    _conversations.tryEmit(ConversationEvent.Read(owner, gen, chatId, lastReadAt))
                }
            }
            // Обновление реакций: весь payload передаётся в репозиторий.
            "reaction:updated" -> {
                val messageId = payload.string("messageId") ?: return
                messageRepository.applyReactions(messageId, payload, owner)
            }
            "typing:start" -> {
                val (chatId, from) = payload.typingKeys() ?: return
                // The user's own typing is ignored on start. typing:stop has no such check, and
                // removing an id that was never added changes nothing.
                if (from == session.selfId) return
                _typing.update {
                    val cur = it.byChat[chatId] ?: emptySet()
                    // For example, byChat {c1:{u1}} followed by a start in c1 from u2 gives
                    // {c1:{u1,u2}}.
                    TypingState(it.byChat + (chatId to (cur + from)))
                }
            }
            "typing:stop" -> {
                val (chatId, from) = payload.typingKeys() ?: return
                _typing.update {
                    // The chat key is kept even when its set becomes empty: {c1:{u1}} followed by
                    // a stop from u1 gives {c1:{}}.
                    val cur = (it.byChat[chatId] ?: emptySet()) - from
                    TypingState(it.byChat + (chatId to cur))
                }
            }
        }
    }

    /**
     * Returns null unless both chatId and userId are present, which makes the typing branches
     * return early.
     */
    private fun JsonObject.typingKeys(): Pair<String, String>? {
        val chatId = string("chatId") ?: return null
        val from = string("userId") ?: return null
        return chatId to from
    }

    /** Строковая примитива по ключу; сырой JsonNull и отсутствие — null. */
    private fun JsonObject.string(key: String): String? =
        runCatching { (this[key] as? JsonPrimitive)?.content }.getOrNull()
            ?.takeIf { it != "null" }

    /** Булева примитива; отсутствие или нечитаемый — null. */
    private fun JsonObject.bool(key: String): Boolean? =
        runCatching { (this[key] as? JsonPrimitive)?.booleanOrNull }.getOrNull()

    /**
     * Any decoding failure yields null, so a payload that does not fit the Message serializer
     * causes its event to be skipped.
     */
    private fun JsonElement.asMessage(): Message? =
        runCatching { json.decodeFromJsonElement(Message.serializer(), this) }.getOrNull()
}
