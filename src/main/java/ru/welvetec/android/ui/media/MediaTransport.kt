/*
 * Routes media downloads through the app's shared OkHttp client and tags every call with one fixed
 * account owner. ExoPlayer builders use this transport with the owner captured once at build time.
 * Media a player loads later, even after an account switch, still carries that owner.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import okhttp3.Call
import ru.welvetec.android.WelveTecApp
import ru.welvetec.core.network.auth.AccountRequest
import ru.welvetec.core.network.auth.AccountRequests

/** Returns the app's media transport as a call factory that tags every request with one account owner. */
fun Context.mediaCallsFor(owner: AccountRequest): Call.Factory {
    // The application context must be a WelveTecApp, or this cast throws.
    val transport = (applicationContext as WelveTecApp).mediaCalls
    return Call.Factory { request ->
        transport.newCall(request.newBuilder().tag(AccountRequest::class.java, owner).build())
    }
}

/** Builds an ExoPlayer whose network media goes through the current account's transport. */
fun mediaPlayerBuilder(context: Context): ExoPlayer.Builder {
    // DefaultDataSource sends http(s) URIs to this OkHttp source and reads other schemes itself.
    val source = OkHttpDataSource.Factory(context.mediaCallsFor(AccountRequests.capture()))
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, source)))
}
