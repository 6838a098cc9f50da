package ru.welvetec.android.ui.music

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import ru.welvetec.android.MainActivity
import ru.welvetec.android.ui.media.mediaCallsFor
import ru.welvetec.core.data.MusicRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.network.auth.AccountRequests

/**
 * The Media3 session service that `MusicController` connects to. It owns the ExoPlayer that plays
 * the queue the controller hands it.
 *
 * Library tracks arrive as `welvetec-track://library/<account>/<track id>`. Their stream URL is
 * resolved through `MusicRepository.streamUrl` only when the player opens the track, so a long
 * queue costs one request per track played, and a retry after an error resolves a fresh URL. Any
 * other URI (a kept copy on the device, a catalog or shared stream) plays as it is. Network audio
 * goes through the app's authorised media calls.
 */
@AndroidEntryPoint(MediaSessionService::class)
class MusicPlaybackService : Hilt_MusicPlaybackService() {
    @Inject
    lateinit var music: MusicRepository

    @Inject
    lateinit var accounts: SessionRepository

    @Inject
    lateinit var sleepTimer: MusicSleepTimer

    /** Main.immediate, because the player may only be touched from the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Each request is tagged with the account active when it is made, so a player built before
        // an account switch never sends the old account's credentials for the new one's tracks.
        val calls = Call.Factory { request -> mediaCallsFor(AccountRequests.capture()).newCall(request) }
        val source = ResolvingDataSource.Factory(
            DefaultDataSource.Factory(this, OkHttpDataSource.Factory(calls)),
            ::resolve,
        )
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        session = MediaSession.Builder(this, player)
            .setSessionActivity(playerActivity())
            .build()
        // The timer pauses playback once its deadline passes; a new or cleared deadline restarts
        // the wait.
        scope.launch { sleepTimer.run { player.pause() } }
        // Another account's queue never keeps playing after a switch or sign-out.
        scope.launch {
            accounts.accountId.drop(1).collect {
                player.stop()
                player.clearMediaItems()
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        scope.cancel()
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    /**
     * Runs on the player's loading thread, where blocking is allowed. Every failure is reported as
     * an IOException, so the player shows a source error that a retry resolves again.
     */
    private fun resolve(spec: DataSpec): DataSpec {
        val uri = spec.uri
        if (uri.scheme != TRACK_SCHEME) return spec
        val (account, trackId) = uri.pathSegments.takeIf { it.size == 2 }
            ?: throw IOException("Malformed track URI")
        // A queue left from another account is not resolved with the current one's session.
        if (accounts.selfId != account) throw IOException("Account changed")
        val url = try {
            runBlocking { music.streamUrl(account, trackId) }
        } catch (failure: IOException) {
            throw failure
        } catch (failure: Exception) {
            throw IOException(failure)
        }
        return spec.withUri(Uri.parse(url))
    }

    /** Tapping the media notification opens the app with the player shown. */
    private fun playerActivity(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java)
            .setAction(ACTION_OPEN_PLAYER)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        /** The scheme of a library track's URI, as `MusicViewModel` builds it. */
        const val TRACK_SCHEME = "welvetec-track"
        const val ACTION_OPEN_PLAYER = "ru.welvetec.android.OPEN_MUSIC_PLAYER"
    }
}
