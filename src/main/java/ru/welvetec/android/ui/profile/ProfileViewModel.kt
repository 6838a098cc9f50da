/*
 * Loads a user profile and runs actions on it, publishing every result through one StateFlow of
 * ProfileUiState. load shows a cached user first, then fetches the user over the network, then
 * either upcoming birthdays for one's own profile or common groups for anyone else. openDirect and
 * toggleBlock both set and check the busy flag, so neither starts while the other is running. Each
 * coroutine captures the session account and generation at launch and drops its result once the
 * session has moved on or another profile has been loaded.
 */
package ru.welvetec.android.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.MonthDay
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.welvetec.android.R
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.ConnectivityMonitor
import ru.welvetec.core.data.DiscoveryRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.DiscoveryApi
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.auth.withAccount

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val usersApi: UsersApi,
    private val session: SessionRepository,
    private val discovery: DiscoveryRepository,
    private val discoveryApi: DiscoveryApi,
    private val chats: ChatRepository,
    private val connectivity: ConnectivityMonitor
) : ViewModel() {
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()
    private var loadJob: Job? = null
    /**
     * Set to the profile id as soon as load starts, not on success; together with loadedGeneration
     * it stops repeated load calls from refetching.
     */
    private var loadedFor: String? = null
    private var loadedGeneration: Long? = null
    /**
     * Cleared before cancellation or completion so a finished or cancelled job's finally block can
     * tell it is no longer the registered one.
     */
    private var directJob: Job? = null

    fun load(userId: String) {
        val account = session.selfId ?: return
        val generation = session.generation
        // A new session generation for the same user still reloads, so switching accounts never
        // shows the old account's view.
        if (loadedFor == userId && loadedGeneration == generation) return
        cancelDirect()
        loadJob?.cancel()
        loadedFor = userId
        loadedGeneration = generation
        val isSelf = account == userId
        // The state is rebuilt from scratch, so the previous profile's user, groups and error
        // never show under the new id.
        _state.value = ProfileUiState(isSelf = isSelf, loading = true, groupsLoading = !isSelf)
        loadJob = viewModelScope.launch {
            try {
                val cached = chats.cachedUser(userId, account, generation)
                // Each await is followed by a session check, because the account may have changed
                // while suspended.
                if (!session.isCurrent(account, generation)) return@launch
                if (cached != null) {
                    _state.value = _state.value.copy(user = cached, loading = false)
                }
                // Offline, the cached user (if any) stays on screen and common groups are marked
                // failed instead of spinning.
                if (!connectivity.online.value) {
                    _state.value = _state.value.copy(
                        loading = false,
                        groupsError = !isSelf,
                        groupsLoading = false
                    )
                    return@launch
                }
                val user = withAccount(account, generation) { usersApi.byId(userId) }
                if (!session.isCurrent(account, generation)) return@launch
                _state.value = _state.value.copy(user = user, loading = false)
                if (isSelf) {
                    try {
                        val birthdays = withAccount(account, generation) { usersApi.upcomingBirthdays() }
                        if (session.isCurrent(account, generation)) {
                            _state.value = _state.value.copy(birthdays = birthdays)
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation from a newer load stops the coroutine instead
                        // of being shown as a birthday failure.
                        throw e
                    } catch (e: Exception) {
                        if (session.isCurrent(account, generation)) {
                            _state.value = _state.value.copy(
                                error = R.string.profile_birthdays_failed
                            )
                        }
                    }
                    // Own profile never has common groups, so nothing more is fetched.
                    return@launch
                }
                try {
                    val groups = withAccount(account, generation) { discoveryApi.commonGroups(userId) }
                    if (session.isCurrent(account, generation)) {
                        _state.value = _state.value.copy(groups = groups, groupsLoading = false)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (session.isCurrent(account, generation)) {
                        _state.value = _state.value.copy(groupsError = true, groupsLoading = false)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (session.isCurrent(account, generation)) {
                    // A 403 or 404 drops the user shown so far
                    val missing = (e as? HttpException)?.code() in listOf(403, 404)
                    _state.value = _state.value.copy(
                        user = if (missing) null else _state.value.user,
                        loading = false,
                        groupsError = !isSelf,
                        groupsLoading = false
                    )
                }
            }
        }
    }

    fun reload() {
        loadedFor?.let {
            // Clearing loadedFor defeats the duplicate check in load so the same profile is
            // fetched again; with nothing loaded yet, reload does nothing.
            loadedFor = null
            load(it)
        }
    }

    fun openDirect(forCall: Boolean = false, onOpen: (ChatSummary) -> Unit) {
        val user = _state.value.user ?: return
        if (_state.value.busy || _state.value.isSelf) return
        val account = session.selfId ?: return
        val generation = session.generation
        _state.value = _state.value.copy(busy = true)
        // Started lazily so directJob is assigned before the body runs; otherwise a body finishing
        // at once could reach finally before the assignment and leave busy set.
        directJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val chat = discovery.direct(user.id, !forCall)
                // The callback is skipped if the session changed or another profile was loaded
                // meanwhile.
                if (isCurrentFor(account, generation, user)) onOpen(chat)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isCurrentFor(account, generation, user)) {
                    // Offline takes priority over the HTTP code, so a lost connection is reported
                    // as such even when it caused a different error.
                    val message = when {
                        !connectivity.online.value -> R.string.profile_needs_connection
                        (e as? HttpException)?.code() == 403 -> R.string.profile_direct_forbidden
                        forCall -> R.string.call_start_failed
                        else -> R.string.profile_chat_open_failed
                    }
                    _state.value = _state.value.copy(error = message)
                }
            } finally {
                // Only the still-registered job clears the busy flag
                if (directJob == coroutineContext[Job]) {
                    directJob = null
                    if (isCurrentFor(account, generation, user)) {
                        _state.value = _state.value.copy(busy = false)
                    }
                }
            }
        }
        directJob?.start()
    }

    /**
     * Clearing directJob first makes the cancelled job's finally skip its own cleanup, so busy is
     * reset here instead.
     */
    fun cancelDirect() {
        val active = directJob ?: return
        directJob = null
        active.cancel()
        _state.value = _state.value.copy(busy = false)
    }

    fun toggleBlock() {
        val user = _state.value.user ?: return
        val account = session.selfId ?: return
        val generation = session.generation
        if (_state.value.isSelf || _state.value.busy) return
        _state.value = _state.value.copy(busy = true)
        viewModelScope.launch {
            try {
                withAccount(account, generation) {
                    // Chooses block or unblock from the user captured at tap time, not from later
                    // state.
                    if (user.blockedByMe) usersApi.unblock(user.id) else usersApi.block(user.id)
                }
                if (isCurrentFor(account, generation, user)) {
                    // Flips the flag locally instead of refetching the user.
                    _state.value = _state.value.copy(user = user.copy(blockedByMe = !user.blockedByMe))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isCurrentFor(account, generation, user)) {
                    _state.value = _state.value.copy(error = R.string.profile_block_change_failed)
                }
            } finally {
                // Busy is only reset for the same session and profile; a new load already starts
                // from a fresh state with busy false.
                if (isCurrentFor(account, generation, user)) _state.value = _state.value.copy(busy = false)
            }
        }
    }

    /**
     * Also requires loadedFor to match, so results for a profile the screen has left are dropped.
     */
    private fun isCurrentFor(account: String, generation: Long, user: User) =
        session.isCurrent(account, generation) && loadedFor == user.id
}

// Число дней до ближайшего дня рождения; null, если дата пустая или не разбирается.
internal fun daysUntilBirthday(birthday: String?, today: LocalDate = LocalDate.now()): Int? {
    if (birthday.isNullOrBlank()) return null
    // take(10) keeps the yyyy-MM-dd part of a longer timestamp; an unparsable value yields null
    // rather than throwing.
    val d = runCatching { LocalDate.parse(birthday.take(10)) }.getOrNull() ?: return null
    val md = MonthDay.of(d.monthValue, d.dayOfMonth)
    // For today 2024-05-20 and birthday 1990-05-14, this year's date has passed, so the target is
    // 2025-05-14 and the result is 359; a birthday on today's date gives 0.
    var target = md.atYear(today.year)
    if (target.isBefore(today)) target = md.atYear(today.year + 1)
    return ChronoUnit.DAYS.between(today, target).toInt()
}
