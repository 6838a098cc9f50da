/*
 * Keeps track of which account is signed in. It authenticates through AuthApi, stores tokens in
 * TokenStore, connects or disconnects the realtime socket, and publishes the result as a
 * SessionState flow plus the active account id. restore, signOut and every method built on attempt
 * run under one mutex, so these flows never interleave. Every account switch goes through
 * selectAccount, which raises a generation counter. Network calls carry the account and generation
 * they started with, and their results are dropped if the generation moved while they were in
 * flight. Two-factor sign-in takes two calls: signIn stores a challenge and signInWithTwoFactor
 * uses it up.
 */
package ru.welvetec.core.data

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import retrofit2.HttpException
import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.model.Tokens
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.AuthApi
import ru.welvetec.core.network.api.CheckIdentifierRequest
import ru.welvetec.core.network.api.ForgotPasswordRequest
import ru.welvetec.core.network.api.LoginRequest
import ru.welvetec.core.network.api.RegisterRequest
import ru.welvetec.core.network.api.ResendCodeRequest
import ru.welvetec.core.network.api.ResetPasswordRequest
import ru.welvetec.core.network.api.VerifyEmailRequest
import ru.welvetec.core.network.auth.AccountRequest
import ru.welvetec.core.network.auth.AccountRequests
import ru.welvetec.core.network.auth.withAccount
import ru.welvetec.core.network.socket.WelveTecSocket

/** The session lifecycle. */
@Singleton
class SessionRepository @Inject constructor(
    internal val authApi: AuthApi,
    private val tokenStore: TokenStore,
    private val socket: WelveTecSocket,
) {
    /**
     * Serializes restore, sign-out and every attempt-wrapped operation; refreshProfile does not
     * take it.
     */
    private val authMutex = Mutex()
    /**
     * Starts as Unknown; restore acts only while the state is still Unknown.
     */
    private val _state = MutableStateFlow<SessionState>(SessionState.Unknown)
    val state: StateFlow<SessionState> = _state.asStateFlow()
    private val _accountId = MutableStateFlow<String?>(null)
    val accountId: StateFlow<String?> = _accountId.asStateFlow()
    /**
     * Read without the lock by isCurrent and refreshProfile, hence volatile.
     */
    @Volatile
    var selfId: String? = null
        private set
    /**
     * Raised only by selectAccount. Example: refreshProfile captures 3, a sign-out raises it to 4,
     * and the late profile response is then ignored.
     */
    @Volatile
    var generation: Long = 0
        private set
    /**
     * Pairs the login generation with its challenge token; selectAccount clears it, so a challenge
     * never outlives the account switch that followed it.
     */
    @Volatile
    private var secondFactor: Pair<Long, String>? = null
    /**
     * Iteration works on a snapshot, so a callback added while resets run does not disturb the
     * loop.
     */
    private val accountResets = CopyOnWriteArrayList<() -> Unit>()

    /**
     * A matching id with an older generation still fails, e.g. after signing out and back into the
     * same account.
     */
    fun isCurrent(accountId: String, generation: Long): Boolean =
        selfId == accountId && this.generation == generation

    /**
     * Callbacks are never removed and run synchronously inside every selectAccount call.
     */
    fun onAccountChanged(reset: () -> Unit) {
        accountResets += reset
    }

    /**
     * Runs even when the id is unchanged, so generation still rises. The accountId flow is emitted
     * last, so collectors see the new id only after the resets ran.
     */
    private fun selectAccount(id: String?) {
        secondFactor = null
        generation += 1
        AccountRequests.active = AccountRequest(id, generation)
        selfId = id
        accountResets.forEach { it() }
        _accountId.value = id
    }

    /** Restores the session on cold start; the outcome goes into `state`. */
    suspend fun restore(): Unit = authMutex.withLock {
        // One-shot: once any other state is set, later calls return immediately.
        if (_state.value != SessionState.Unknown) return
        // Without stored tokens there is nothing to restore, so no network call is made.
        if (tokenStore.current() == null) {
            _state.value = SessionState.SignedOut
            return
        }
        val cachedId = tokenStore.activeAccountId()
        selectAccount(cachedId)
        // Captured after selecting the cached account so the response can be checked against it.
        val restoreGeneration = generation
        try {
            val me = withAccount(cachedId, restoreGeneration) { authApi.me() }
            if (generation != restoreGeneration) return
            adopt(me)
        } catch (t: HttpException) {
            if (generation != restoreGeneration) return
            // 401 or 403 clears tokens and signs out; any other HTTP code keeps a known cached
            // account signed in with a User carrying only its id.
            if (t.code() == 401 || t.code() == 403) signOutLocally()
            else {
                // A transient server failure must not sign a verified account out.
                if (cachedId != null) {
                    _state.value = SessionState.SignedIn(User(id = cachedId))
                    socket.connect()
                } else {
                    signOutLocally()
                }
            }
        } catch (cause: Exception) {
            // Rethrown so coroutine cancellation is not mistaken for being offline.
            if (cause is CancellationException) throw cause
            if (generation != restoreGeneration) return
            if (cachedId != null) {
                // Offline restart keeps the cached account and reconnects realtime.
                _state.value = SessionState.SignedIn(User(id = cachedId))
                socket.connect()
            } else {
                signOutLocally()
            }
        }
    }

    /** Reloads the profile; never signs out. */
    suspend fun refreshProfile() {
        // Runs without the lock, so it only writes state when the account and generation still
        // match and the returned id is the requester's. Any failure leaves the old profile.
        if (_state.value !is SessionState.SignedIn) return
        val requester = selfId ?: return
        val requestGeneration = generation
        val me = runCatching { withAccount(requester, requestGeneration) { authApi.me() } }
            .getOrNull() ?: return
        if (isCurrent(requester, requestGeneration) && me.id == requester) {
            _state.value = SessionState.SignedIn(me)
        }
    }

    /** Sign-in with a login + password; `needTwoFactor` leads to [signInWithTwoFactor]. */
    suspend fun signIn(identifier: String, password: String): AuthOutcome = attempt {
        // Tears down the previous session first, so a failed login leaves no stored tokens or
        // active account.
        socket.disconnect()
        selectAccount(null)
        tokenStore.setActiveAccount(null)
        tokenStore.clear()
        val loginGeneration = generation
        val response = withAccount(null, loginGeneration) {
            authApi.login(LoginRequest(identifier, password))
        }
        if (generation != loginGeneration) return@attempt AuthOutcome.Failure("Аккаунт изменился")
        val pending = response.challengeToken
        // The challenge is kept only if it is exactly 43 letters, digits, underscores or hyphens;
        // a 42-character token falls to the next branch and fails.
        if (response.needTwoFactor && pending != null && Regex("[A-Za-z0-9_-]{43}").matches(pending)) {
            secondFactor = loginGeneration to pending
            AuthOutcome.NeedsTwoFactor
        } else if (response.needTwoFactor) {
            AuthOutcome.Failure("Не удалось начать двухфакторный вход")
        } else if (response.accessToken.isNullOrBlank()) {
            AuthOutcome.Failure("Сервер не вернул данные для входа")
        } else {
            // The blank check above guarantees requireNotNull holds.
            finishSignIn(requireNotNull(response.accessToken), response.refreshToken, response.user)
        }
    }

    /** Completes sign-in with the second-factor code. */
    suspend fun signInWithTwoFactor(code: String): AuthOutcome = attempt {
        // With no stored challenge (never started, cancelled, or cleared by an account switch)
        // this fails without a network call.
        val challenge = secondFactor ?: return@attempt AuthOutcome.Failure("Начните вход заново")
        val (loginGeneration, token) = challenge
        val result = withAccount(null, loginGeneration) { completeTwoFactorSignIn(token, code) }
        if (generation != loginGeneration) return@attempt AuthOutcome.Failure("Аккаунт изменился")
        // Cleared only after success; if the request throws, attempt reports the error and the
        // challenge stays for another code.
        secondFactor = null
        finishSignIn(result.accessToken, result.refreshToken, result.user)
    }

    fun cancelTwoFactor() {
        secondFactor = null
    }

    private suspend fun finishSignIn(access: String, refresh: String?, user: User?): AuthOutcome {
        if (access.isBlank()) return AuthOutcome.Failure("Сервер не вернул данные для входа")
        // Runs before any account is adopted; a missing refresh token throws, and attempt turns
        // that into a Failure carrying the message.
        persist(access, refresh)
        // Without a `user` in the response, fall back to one `me` request.
        val me = user ?: authApi.me()
        // adopt switches account, so generation rises again past the login generation.
        adopt(me)
        return AuthOutcome.Success
    }

    /** Registration; returns the account that awaits email verification. */
    suspend fun signUp(
        email: String,
        username: String,
        password: String,
        displayName: String?,
    ): AuthOutcome = attempt {
        socket.disconnect()
        selectAccount(null)
        tokenStore.setActiveAccount(null)
        tokenStore.clear()
        val registrationGeneration = generation
        val response = withAccount(null, registrationGeneration) {
            authApi.register(RegisterRequest(email, username, password, displayName))
        }
        if (generation != registrationGeneration) return@attempt AuthOutcome.Failure("Аккаунт изменился")
        // A blank id throws IllegalArgumentException, which attempt turns into a Failure with this
        // message.
        require(response.userId.isNotBlank()) { "Сервер не вернул идентификатор аккаунта" }
        val message = response.message.orEmpty()
        // The session awaits verification with no tokens stored.
        _state.value = SessionState.NeedsVerification(response.userId, message)
        AuthOutcome.NeedsVerification(response.userId, message)
    }

    /** Confirms the email. */
    suspend fun verifyEmail(userId: String, code: String): AuthOutcome = attempt {
        // Success only means the request returned; state and tokens are unchanged.
        authApi.verifyEmail(VerifyEmailRequest(userId, code))
        AuthOutcome.Success
    }

    /** Checks that `email` is not registered yet. */
    suspend fun checkRegistrationEmail(email: String): AuthOutcome = attempt {
        if (authApi.checkIdentifier(CheckIdentifierRequest(email)).exists) {
            AuthOutcome.Failure("Эта почта уже зарегистрирована — войдите в аккаунт.")
        } else AuthOutcome.Success
    }

    /**
     * This and the next two wrappers only report whether the request succeeded; errors go through
     * attempt's body parsing.
     */
    suspend fun forgotPassword(email: String): AuthOutcome = attempt {
        authApi.forgotPassword(ForgotPasswordRequest(email))
        AuthOutcome.Success
    }

    suspend fun resetPassword(email: String, code: String, password: String): AuthOutcome = attempt {
        authApi.resetPassword(ResetPasswordRequest(email, code, password))
        AuthOutcome.Success
    }

    suspend fun resendCode(userId: String): AuthOutcome = attempt {
        authApi.resendCode(ResendCodeRequest(userId))
        AuthOutcome.Success
    }

    suspend fun signOut() = authMutex.withLock { signOutSession() }

    private suspend fun signOutSession() {
        val account = selfId
        val logoutGeneration = generation
        // Server-side logout is best effort; the local sign-out follows regardless.
        runCatching { withAccount(account, logoutGeneration) { authApi.logoutAll() } }
        // The local sign-out is skipped if the account changed during the logout call.
        if (generation == logoutGeneration) signOutLocally()
    }

    private suspend fun signOutLocally() {
        // The socket is closed before the account is deselected and tokens are cleared.
        socket.disconnect()
        selectAccount(null)
        tokenStore.clear()
        _state.value = SessionState.SignedOut
    }

    private suspend fun persist(access: String, refresh: String?) {
        // An access token without a refresh token would leave a session that cannot be renewed.
        val nextRefresh = checkNotNull(refresh) { "Сервер не вернул токен обновления" }
        // Both tokens are saved together.
        tokenStore.save(Tokens(access, nextRefresh))
    }

    private suspend fun adopt(user: User) {
        // Resets run before state becomes SignedIn; the stored active id is what the next restore
        // reads back.
        selectAccount(user.id)
        tokenStore.setActiveAccount(user.id)
        _state.value = SessionState.SignedIn(user)
        socket.connect()
    }

    /** Runs [block] under the auth lock and maps failures to an [AuthOutcome];
     *  an array `message` is joined line by line. */
    private suspend fun attempt(block: suspend () -> AuthOutcome): AuthOutcome = authMutex.withLock { try {
        // The mutex is held for the whole block, including every network call inside it.
        block()
    } catch (t: HttpException) {
        // An error body is not always UTF-8 or a JSON object. A transport
        // parse failure must not surface as a crash instead of a form message.
        val body = runCatching { t.response()?.errorBody()?.string().orEmpty() }
            .getOrDefault("")
        // A body that is empty or not a JSON object yields null, so no fields are read.
        val root = runCatching { Json.parseToJsonElement(body) as? JsonObject }
            .getOrNull()
        // A string message is used as is, and an array is joined, e.g. ["a","b"] gives "a\nb". An
        // empty or blank array gives null and falls back to the text built from the status code.
        val message = when (val raw = root?.get("message")) {
            is JsonPrimitive -> raw.contentOrNull
            is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .joinToString("\n").ifBlank { null }
            else -> null
        }
        val userId = (root?.get("userId") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val needsVerification =
            (root?.get("needVerification") as? JsonPrimitive)?.booleanOrNull == true
        // Needs both the true flag and a non-blank userId; it also moves state to
        // NeedsVerification.
        if (needsVerification && userId.isNotBlank()) {
            _state.value = SessionState.NeedsVerification(userId, message.orEmpty())
            AuthOutcome.NeedsVerification(userId, message.orEmpty())
        } else AuthOutcome.Failure(message ?: "Ошибка ${t.code()}")
    } catch (cause: Exception) {
        // Cancellation is rethrown instead of being reported as a failure.
        if (cause is CancellationException) throw cause
        // Non-HTTP failures are flagged with true, unlike HTTP failures.
        AuthOutcome.Failure(cause.message ?: "Нет соединения", true)
    } }
}
