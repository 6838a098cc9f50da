/*
 * Rewrites Coil image requests for media file URLs so that each load is tied to the account
 * current when it started. The request data is parsed as an HTTP URL and mapped to a canonical
 * media file URL. The request is then tagged with the captured owner, and both cache keys are
 * scoped by account id and generation. Any other data proceeds unchanged.
 */
package ru.welvetec.android.ui.media

import android.net.Uri
import coil.intercept.Interceptor
import coil.request.ImageRequest
import coil.request.ImageResult
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.auth.AccountRequest
import ru.welvetec.core.network.auth.AccountRequests

/** Binds media file requests to the account that issued them. */
object AccountMediaImages : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        // Only String, Uri and HttpUrl data are parsed; other types or unparseable text skip
        // scoping.
        val original = when (val data = request.data) {
            is String -> data.toHttpUrlOrNull()
            is Uri -> data.toString().toHttpUrlOrNull()
            is HttpUrl -> data
            else -> null
        } ?: return chain.proceed(request)
        // A null canonical URL means the request proceeds exactly as given.
        val target = WelveTecEndpoints.canonicalMediaFile(original)
            ?: return chain.proceed(request)
        val owner = AccountRequests.capture()
        // The scope includes the generation, so entries cached under an earlier generation of the
        // same account are not reused.
        val scope = "${owner.accountId}:${owner.generation}"
        // By default Coil adds the parameter to the memory cache key. Two accounts loading the
        // same file therefore get separate memory and disk entries.
        val scoped = request.newBuilder()
            .data(target.toString())
            .tag(AccountRequest::class.java, owner)
            .setParameter("welvetec.session", scope)
            .diskCacheKey("welvetec.file:$scope:$target")
            .build()
        // The result is only handed out if the account is still the current one.
        return chain.proceed(scoped).also { AccountRequests.requireCurrent(owner) }
    }
}
