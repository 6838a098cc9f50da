/*
 * Backs a group management screen. The UI calls load with a chat id, which drives the observed
 * chat flow and refresh. Most actions read chatId, run through launchForAccount under the
 * signed-in account, and write their outcome into the local snapshot. The state flow merges the
 * repository's live chat, that snapshot and, once the media tab is opened, cached messages into
 * one GroupUiState. Socket events trigger refreshes and, after a reconnect, channel reloads.
 * Writes happen only while the session captured at construction is still current, so replies that
 * arrive after an account switch are dropped.
 */
package ru.welvetec.android.ui.group

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.android.ui.voice.preserveVoiceActivity
import ru.welvetec.core.data.ConnectivityMonitor
import ru.welvetec.core.data.GroupRepository
import ru.welvetec.core.data.MediaRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.socket.WelveTecSocket
import ru.welvetec.core.network.socket.SocketState

/**
 * Модель экрана управления группой. Часть действий требует права
 * владельца/администратора. Поиск пользователей (от 2 символов).
 * Права приходят с чатом.
 */
@HiltViewModel
class GroupViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val groups: GroupRepository,
    private val media: MediaRepository,
    private val session: SessionRepository,
    internal val usersApi: UsersApi,
    private val socket: WelveTecSocket,
    connectivity: ConnectivityMonitor,
) : ViewModel() {

    /**
     * SAVED and FAILED go into Local.message as result codes rather than display text, while voice
     * moderation puts the server's error text there directly.
     */
    companion object {
        const val SAVED = "saved"
        const val FAILED = "failed"
        /**
         * createInvite appends the returned token to this prefix to build the invite it shows.
         */
        const val INVITE_BASE = "https://chat.example/invite/"
    }

    /**
     * Also gates loadMedia, which fetches nothing while this reports offline.
     */
    val online = connectivity.online

    /**
     * Stays null until load is called; until then the state has no chat and every action that
     * needs chatId returns early.
     */
    internal val chatId = MutableStateFlow<String?>(null)
    /**
     * Set by loadMedia and never reset here, so after the first open the cached message flow for
     * the chat stays subscribed.
     */
    private val mediaOpened = MutableStateFlow(false)
    /**
     * owner and epoch are captured once; isCurrent compares them with the session, so after
     * sign-out or an account switch this instance stops writing state.
     */
    internal val owner = session.selfId
    internal val epoch = session.generation
    /**
     * Screen-local results of actions, merged with the live chat in state.
     */
    internal val local = MutableStateFlow(Local())
    /**
     * Remembers that the channel panel was opened, so a socket reconnect reloads channels only for
     * screens that showed them.
     */
    internal var channelsOpened = false
    /**
     * Kept so each new search cancels the previous one and only the latest query can write
     * results.
     */
    private var searchJob: Job? = null

    init {
        // Any user-roles-changed event refreshes the chat, which re-reads members and permissions.
        viewModelScope.launch {
            socket.events.collect { event ->
                if (event.name == "user-roles-changed") refresh()
            }
        }
        // Live voice roster: channel reloads and participant state for the open channel panel.
        viewModelScope.launch { socket.events.collect(GroupSocketEventCollector(this@GroupViewModel)) }
        viewModelScope.launch {
            // A reconnect may have missed voice changes, so channels are fetched again once the
            // socket reports Connected.
            socket.state.collect { if (it is SocketState.Connected && channelsOpened) loadChannels() }
        }
    }

    /**
     * Starts with loading true, so the first frame shows progress until refresh finishes; null
     * permissions means none have been received yet.
     */
    internal data class Local(
        val members: List<User> = emptyList(),
        val channels: List<Channel> = emptyList(),
        val channelsLoaded: Boolean = false,
        val media: List<Message> = emptyList(),
        val invite: String? = null,
        val loading: Boolean = true,
        val busy: Boolean = false,
        val message: String? = null,
        val search: List<User> = emptyList(),
        val searching: Boolean = false,
        val permissions: Map<String, Boolean>? = null,
        val mediaLoading: Boolean = false,
        val mediaFailed: Boolean = false,
    )

    /**
     * Switching chatId restarts the chat and message subscriptions for the new id; cached messages
     * flow only when an id is set and the media tab was opened.
     */
    val state: StateFlow<GroupUiState> = combine(
        chatId.flatMapLatest { id ->
            id?.let { groups.observe(it) } ?: flowOf(null)
        },
        local,
        combine(chatId, mediaOpened) { id, opened -> id to opened }
            .flatMapLatest { (id, opened) ->
                if (id != null && opened) groups.observeMessages(id) else flowOf(emptyList())
            },
    ) { chat, l, cachedMedia ->
        val presence = chat?.members.orEmpty().associateBy { it.id }
        // Members from refresh take priority over the chat's embedded list, but presence comes
        // from the live chat. For example, a fetched member u1 with isOnline false is shown online
        // if the observed chat reports u1 online. Before refresh delivers members, the chat's own
        // list is used.
        val members = l.members.ifEmpty { chat?.members.orEmpty() }.map {
            val fresh = presence[it.id]
            if (fresh != null) it.copy(isOnline = fresh.isOnline, lastSeen = fresh.lastSeen)
            else it
        }
        GroupUiState(
            chat = chat,
            members = members,
            channels = l.channels,
            channelsLoaded = l.channelsLoaded,
            media = if (l.media.isNotEmpty()) (cachedMedia + l.media).distinctBy { it.id } else cachedMedia,
            invite = l.invite,
            selfId = session.selfId.orEmpty(),
            loading = l.loading,
            busy = l.busy,
            message = l.message,
            search = l.search,
            searching = l.searching,
            permissions = l.permissions,
            mediaLoading = l.mediaLoading,
            mediaFailed = l.mediaFailed,
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GroupUiState())

    /** Недавно открытые диалоги — кандидаты на добавление в группу. */
    val recentPeople = groups.recentPeople(owner.orEmpty())
        .combine(state) { chats, group ->
            val existing = group.members.map(User::id).toSet()
            // Candidates come only from non-group chats; self, current members and repeats are
            // removed, so a user seen in two dialogs appears once.
            chats.filter { !it.summary.isGroup }
                .flatMap { it.summary.members }
                .filter { it.id != owner && it.id !in existing }
                .distinctBy { it.id }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * False with no signed-in user or once the session has moved past the captured generation.
     */
    internal val isCurrent get() = owner != null && session.isCurrent(owner, epoch)

    /**
     * Starts nothing when there is no signed-in user or the session has already changed. The block
     * runs under the captured account; a failure clears the busy flags and shows FAILED.
     */
    private fun launchForAccount(block: suspend CoroutineScope.() -> Unit) {
        val account = owner ?: return
        // Checked before launching, so a stale screen after an account change starts nothing.
        if (!isCurrent) return
        viewModelScope.launch {
            GroupLaunchForAccountBlock(account, this@GroupViewModel, block)(this)
            if (!session.isCurrent(account, epoch)) coroutineContext.cancel()
        }
    }

    fun load(id: String) {
        // Loading the same id again does nothing; a new id switches the observed flows and
        // refreshes.
        if (chatId.value == id) return
        chatId.value = id
        refresh()
    }

    fun refresh() {
        val id = chatId.value ?: return
        launchForAccount {
            // A null refresh result keeps the previous members and permissions instead of clearing
            // them.
            if (isCurrent) local.value = local.value.copy(loading = true)
            val group = groups.refresh(id)
            if (isCurrent) local.value = local.value.copy(
                loading = false,
                members = group?.members ?: local.value.members,
                permissions = group?.chat?.myPerms ?: local.value.permissions,
            )
        }
    }

    /** Голосовые каналы для панели управления, по открытию. */
    fun loadChannels() {
        val id = chatId.value ?: return
        // Set before launching, so the reconnect collector reloads channels even if this first
        // attempt starts nothing.
        channelsOpened = true
        launchForAccount {
            val channels = groups.channels(id)
            // Applied only if the chat is still the requested one. Each channel's participants
            // pass through preserveVoiceActivity together with the participants held before for
            // the same channel id, or an empty list for new channels.
            if (channels != null && isCurrent && chatId.value == id) local.value = local.value.copy(channels = channels.map { channel -> channel.copy(participants = preserveVoiceActivity(channel.participants, local.value.channels.firstOrNull { it.id == channel.id }?.participants.orEmpty())) }, channelsLoaded = true)
            // After loading, asks the socket for the voice visual state of this chat, under the
            // same chat check.
            if (isCurrent && chatId.value == id) socket.emit("voice:visual-request", buildJsonObject { put("chatId", id) })
        }
    }

    fun moderateVoice(channelId: String, userId: String, action: String, destination: String? = null) {
        // Users cannot moderate themselves. The caller must be owner or hold moderateVoice, and
        // the target must be listed in channelId in the current state.
        if (userId == session.selfId) return
        val group = chatId.value?.takeIf { state.value.isOwner || state.value.permissions?.get("moderateVoice") == true } ?: return
        if (state.value.channels.none { it.id == channelId && it.participants.any { participant -> participant.userId == userId } }) return
        // Without a destination, channelId and action are sent as voice:moderate. With one, the
        // request becomes voice:move from channelId to destination, and action is not sent.
        val payload = buildJsonObject { put("userId", userId); if (destination == null) { put("channelId", channelId); put("action", action) } else { put("fromChannelId", channelId); put("toChannelId", destination) } }
        launchForAccount {
            val ack = socket.emitWithAck(if (destination == null) "voice:moderate" else "voice:move", payload, owner = owner) as? JsonObject
            // Any ack whose ok is not the string true, including a missing or non-object ack,
            // shows the server's error text or a fallback, and only while the same chat is open.
            if (isCurrent && chatId.value == group && (ack?.get("ok") as? JsonPrimitive)?.contentOrNull != "true") local.value = local.value.copy(message = (ack?.get("error") as? JsonPrimitive)?.contentOrNull ?: "Не удалось изменить голосовой канал")
        }
    }

    /** Медиавкладка: файлы группы по API, только по открытию вкладки.
     *  Без сети показываем лишь ранее закэшированное (кэш диалога). */
    fun loadMedia() {
        val id = chatId.value ?: return
        mediaOpened.value = true
        // A load already in flight is not restarted.
        if (local.value.mediaLoading) return
        // Offline, only the cached messages enabled through mediaOpened appear, and mediaFailed is
        // left unchanged.
        if (!online.value) {
            return
        }
        launchForAccount {
            local.value = local.value.copy(mediaLoading = true, mediaFailed = false)
            val files = groups.media(id)
            // A null result counts as failure: earlier files are kept and mediaFailed is set.
            if (isCurrent) local.value = local.value.copy(
                media = files ?: local.value.media,
                mediaLoading = false,
                mediaFailed = files == null,
            )
        }
    }

    /** Создать/получить invite-ссылку. */
    fun createInvite() {
        // The permission check reads the current combined state before any request.
        if (!state.value.canInvite) return
        val id = chatId.value ?: return
        launchForAccount {
            if (isCurrent) local.value = local.value.copy(busy = true)
            val token = groups.inviteToken(id)
            // On failure the previous invite is kept and FAILED is shown.
            if (isCurrent) local.value = local.value.copy(
                busy = false,
                invite = token?.let { INVITE_BASE + it } ?: local.value.invite,
                message = if (token == null) FAILED else null,
            )
        }
    }

    fun save(name: String, description: String) {
        val id = chatId.value ?: return
        launchForAccount {
            if (isCurrent) local.value = local.value.copy(busy = true, message = null)
            // Both fields are trimmed before sending.
            val ok = groups.update(id, name.trim(), description.trim())
            if (isCurrent) local.value = local.value.copy(busy = false, message = if (ok) SAVED else FAILED)
        }
    }

    /** Аватар группы: скопировать в кэш → загрузить → выставить в чат. */
    fun uploadAvatar(uri: Uri) {
        val id = chatId.value ?: return
        launchForAccount {
            if (isCurrent) local.value = local.value.copy(busy = true, message = null)
            val file = MediaFiles.copyToCache(context, uri)
            // The cache copy is deleted whether upload and update succeed, fail or throw; a failed
            // copy gives a null file, so ok is false.
            val ok = try {
                val url = file?.let { media.upload(it, MediaFiles.mimeOf(context, uri)) }
                url != null && groups.update(id, avatarUrl = url)
            } finally {
                file?.delete()
            }
            if (isCurrent) local.value = local.value.copy(busy = false, message = if (ok) SAVED else FAILED)
        }
    }

    fun search(query: String) {
        searchJob?.cancel()
        val account = owner ?: return
        if (!isCurrent) return
        val trimmed = query.trim()
        // After trimming, queries shorter than two characters clear results and stop; for example
        // " a " becomes "a" and no request is made.
        local.value = local.value.copy(search = emptyList(), message = null, searching = trimmed.length >= 2)
        if (trimmed.length < 2) return
        searchJob = viewModelScope.launch {
            searchUsers(
                query = trimmed,
                search = { usersApi.search(it) },
                setResults = { users ->
                    if (session.isCurrent(account, epoch)) local.value = local.value.copy(search = users, searching = false, message = null)
                },
                setError = { message ->
                    if (session.isCurrent(account, epoch)) local.value = local.value.copy(search = emptyList(), searching = false, message = message)
                },
            )
        }
    }

    fun addMember(userId: String) {
        // Adding a member uses the same canInvite check as createInvite.
        if (!state.value.canInvite) return
        write { id -> groups.addMember(id, userId) }
    }

    fun setRole(userId: String, role: String) = write { id -> groups.setRole(id, userId, role) }

    fun kick(userId: String) = write { id -> groups.kick(id, userId) }

    /**
     * Channel writes also reload the channel list on success, in the same state update.
     */
    fun createChannel(name: String) = write(reloadChannels = true) {
        id -> groups.createChannel(id, name.trim())
    }

    fun deleteChannel(channelId: String) = write(reloadChannels = true) { id ->
        groups.deleteChannel(id, channelId)
    }

    fun leave(onDone: () -> Unit) {
        val id = chatId.value ?: return
        launchForAccount {
            groups.leave(id)
            // Runs once leave returns, as long as the session is still current; a failed leave
            // throws and shows FAILED instead.
            if (isCurrent) onDone()
        }
    }

    fun deleteGroup(onDone: () -> Unit) {
        val id = chatId.value ?: return
        launchForAccount {
            // onDone runs after delete returns, while the session is still current.
            groups.delete(id)
            if (isCurrent) onDone()
        }
    }

    fun dismissMessage() {
        // Clears both result codes and error text.
        if (isCurrent) local.value = local.value.copy(message = null)
    }

    /**
     * Общий сценарий действий с участниками: выполнить → при успехе
     * перечитать чат (при reloadChannels ещё и каналы) → в одном
     * апдейте состояния обновить местный снимок, итог и выключить busy.
     */
    private fun write(reloadChannels: Boolean = false, block: suspend (String) -> Boolean) {
        val id = chatId.value ?: return
        launchForAccount {
            if (isCurrent) local.value = local.value.copy(busy = true, message = null)
            val ok = block(id)
            // The chat and channels are re-read only after success. On failure the previous
            // search, members and channels are kept and FAILED is shown; on success the search
            // results are cleared.
            val group = if (ok) groups.refresh(id) else null
            val channels = if (ok && reloadChannels) groups.channels(id) else null
            if (isCurrent) local.value = local.value.copy(
                busy = false,
                message = if (ok) null else FAILED,
                search = if (ok) emptyList() else local.value.search,
                members = group?.members ?: local.value.members,
                channels = channels ?: local.value.channels,
                permissions = group?.chat?.myPerms ?: local.value.permissions,
            )
        }
    }
}
