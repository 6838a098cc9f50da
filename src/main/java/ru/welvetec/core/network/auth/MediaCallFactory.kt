/*
 * Sends media requests through one of two OkHttp clients. Canonical WelveTec file URLs go to a
 * derived client that adds a bearer token, refreshes a nearly expired token first, and does not
 * follow redirects. All other URLs go to the anonymous client unchanged. newCall tags each private
 * request with an AccountRequest, and the interceptor checks that this account is still current
 * before and after fetching the token and after the response arrives.
 */
package ru.welvetec.core.network.auth

import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.welvetec.core.model.TokenStore
import ru.welvetec.core.network.WelveTecEndpoints

/**
 * Медиа-запросы к приватным файлам идут через отдельный OkHttp-клиент: он добавляет
 * JWT, заранее обновляет истекающий токен и не следует редиректам. Внешние URL
 * уходят через анонимный клиент без `Authorization`.
 */
@Singleton
internal class MediaCallFactory(
    // Клиент без авторизации; на его основе строится клиент приватных файлов.
    private val anonymous: OkHttpClient,
    token: suspend () -> String?,
    refresh: suspend (rejected: String?, owner: AccountRequest) -> String?,
) : Call.Factory {
    /**
     * Reads the store's current access token, and keeps only the access token from the refresher's
     * result.
     */
    @Inject constructor(
        store: TokenStore,
        refresher: TokenRefresher,
    ) : this(
        anonymous = OkHttpClient(),
        token = { store.current()?.accessToken },
        refresh = { rejected, owner -> refresher.refresh(rejected, owner)?.accessToken },
    )

    private val files = anonymous.newBuilder()
        .followRedirects(false)
        .apply {
            // Index 0 puts this interceptor ahead of any already on the anonymous client, so those
            // see the Authorization header.
            interceptors().add(0, Interceptor { chain ->
                val req = chain.request()
                // The request must carry an AccountRequest tag, which newCall always sets.
                val owner = requireNotNull(req.tag(AccountRequest::class.java))
                AccountRequests.requireCurrent(owner)
                // runBlocking lets the suspend token functions run inside the synchronous
                // interceptor, blocking the calling thread.
                val bearer = runBlocking {
                    // Без аккаунта токен не запрашивается; истекающий токен обновляется заранее.
                    var current = if (owner.accountId != null) token() else null
                    if (current != null && expiresSoon(current)) {
                        // If refresh returns null, the old token is still sent.
                        current = refresh(current, owner) ?: current
                    }
                    current
                }
                // Checked again because the active account may have changed while the token was
                // being fetched.
                AccountRequests.requireCurrent(owner)
                val authed = if (bearer == null) {
                    req
                } else {
                    req.newBuilder()
                        .header("Authorization", "Bearer $bearer")
                        .build()
                }
                // If the account changed during the call, the response is closed before
                // requireCurrent runs again.
                chain.proceed(authed).also { resp ->
                    if (owner != AccountRequests.active) {
                        resp.close()
                        AccountRequests.requireCurrent(owner)
                    }
                }
            })
        }
        .build()

    override fun newCall(request: Request): Call {
        // Через авторизованный клиент идут только канонические медиа-файлы WelveTec.
        val fileUrl = WelveTecEndpoints.canonicalMediaFile(request.url)
            ?: return anonymous.newCall(request) // внешний URL идёт без JWT.
        // A tag set by the caller takes priority; otherwise the account active when the call is
        // created is captured.
        val owner = request.tag(AccountRequest::class.java) ?: AccountRequests.capture()
        return files.newCall(
            request.newBuilder()
                .url(fileUrl.newBuilder().setQueryParameter("mw-private", "1").build())
                .tag(AccountRequest::class.java, owner)
                .build(),
        )
    }

    internal fun expiresSoon(jwt: String): Boolean {
        // A token without a second dot-separated segment counts as not expiring, so no refresh
        // happens.
        val payload = jwt.split('.', limit = 3).getOrNull(1) ?: return false
        // A decode or JSON failure, or a missing or non-numeric exp, also gives false.
        val exp = runCatching {
            val decoded = Base64.getUrlDecoder().decode(payload)
            Json.parseToJsonElement(decoded.toString(Charsets.UTF_8))
                .jsonObject["exp"]?.jsonPrimitive?.longOrNull
        }.getOrNull() ?: return false
        // exp is in seconds. With now at 1000, exp 1025 gives true because 1025 <= 1030, while exp
        // 1031 gives false.
        return exp <= System.currentTimeMillis() / 1_000 + 30
    }
}
