/*
 * Keeps a voice join alive as a foreground service and mirrors its state in an ongoing
 * notification. Starts come from start, project or the notification's mute and leave actions, and
 * each carries the join's key in extras. onStartCommand reads that key back with keyOf and acts
 * only when it equals voice.currentKey(). The first accepted start records the key. From then on,
 * the collector launched in onCreate redraws the notification on every state change and stops the
 * service once voice no longer matches that key. Destroying the service leaves the join it served,
 * if that join is still current.
 */
package ru.welvetec.android.ui.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.welvetec.android.MainActivity
import ru.welvetec.android.R

/**
 * The foreground service that keeps a voice channel running while the app is in the background.
 * It serves one join, named by its [VoiceSessionKey]; intents for another join are ignored.
 */
@AndroidEntryPoint
class VoiceSessionService : Hilt_VoiceSessionService() {
    @Inject
    lateinit var voice: VoiceSession

    /**
     * Lifecycle callbacks run on the main thread, so the collector and onStartCommand never read
     * or write key at the same time; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** The join this service was started for; null until the first valid start. */
    private var key: VoiceSessionKey? = null

    override fun onCreate() {
        super.onCreate()
        // Started before any key is known, so states that arrive before the first accepted start
        // are skipped; once voice moves to a different join or to none, the service stops itself.
        scope.launch {
            voice.state.collect { ui ->
                val served = key ?: return@collect
                if (voice.matches(served)) show(served, ui) else stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Null when the owner or channel extra is missing; keyOf fills a missing epoch with -1.
        val requested = intent?.let(::keyOf)
        val current = voice.currentKey()
        // Mute and leave from the notification run only for the join they were built for.
        if (dispatchVoiceAction(intent?.action, requested, current, voice::toggleMute) { voice.leave() }) {
            // A handled notification action ends here, without recording a key or redrawing the
            // notification.
            return START_NOT_STICKY
        }
        // For a stale intent, the service stops only if it is not already serving the current
        // join. With key K1 and current K1, an intent for K0 keeps the service running; with key
        // null and current K1, it stops the service.
        if (requested == null || requested != current) {
            if (key != current || current == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Recorded only after the key equals the current join, so the collector and onDestroy act
        // for that join alone.
        key = requested
        if (intent?.action == ACTION_PROJECT) {
            @Suppress("DEPRECATION")
            val consent = intent.getParcelableExtra<Intent>(EXTRA_PROJECTION)
            // The media-projection type is raised before the capture starts.
            if (consent == null || !show(requested, voice.state.value, projecting = true)) {
                // Either no consent was passed or the projection type was refused; the join
                // continues without sharing.
                voice.projectionFailed(requested)
                return START_NOT_STICKY
            }
            voice.startProjection(requested, consent)
            return START_NOT_STICKY
        }
        // voice is told that the service is ready only after startForeground has succeeded.
        if (show(requested, voice.state.value)) voice.serviceReady(requested)
        return START_NOT_STICKY
    }

    /**
     * Returns true when the notification and foreground types were accepted; it is called again
     * with the same notification id, so each call replaces the one notification.
     */
    private fun show(key: VoiceSessionKey, ui: VoiceUiState, projecting: Boolean = false): Boolean {
        return try {
            // Creating a channel whose id already exists adds no second channel, so this can run
            // on every redraw.
            channel(this)
            val people = ui.visibleParticipants.size
            val notification = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_voice_notification)
                .setContentTitle(ui.channel?.name?.takeIf(String::isNotBlank) ?: getString(R.string.voice_notification_channel))
                .setContentText(resources.getString(R.string.voice_notification_people, people.toString()))
                .setContentIntent(open(this, key, ui.chatId))
                .addAction(
                    R.drawable.ic_voice_notification,
                    getString(if (ui.muted) R.string.voice_unmute else R.string.voice_mute),
                    action(this, ACTION_MUTE, key),
                )
                .addAction(R.drawable.ic_voice_notification, getString(R.string.voice_leave), action(this, ACTION_LEAVE, key))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build()
            // Microphone always; camera while it is on; media projection while sharing or about to.
            val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                (if (ui.localVideo != null) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                (if (projecting || ui.screenSharing) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
            ServiceCompat.startForeground(this, NOTIFICATION, notification, types)
            true
        } catch (_: Exception) {
            // A refused projection type only fails the share; anything else ends the join.
            if (projecting) return false
            // The matches check keeps a failure while serving an older key from ending a newer
            // join.
            if (voice.matches(key)) voice.leave(VoiceViewModel.ERROR_BACKGROUND)
            stopSelf()
            false
        }
    }

    override fun onDestroy() {
        // Cancelled first, so the state changes caused by leave no longer reach the collector.
        scope.cancel()
        // The join ends with its service, unless a newer join has replaced it.
        key?.let { if (voice.matches(it)) voice.leave(VoiceViewModel.ERROR_BACKGROUND) }
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?) = null

    companion object {
        private const val NOTIFICATION = 4150
        private const val CHANNEL = "voice-active"
        private const val ACTION_MUTE = "ru.welvetec.android.VOICE_MUTE"
        private const val ACTION_LEAVE = "ru.welvetec.android.VOICE_LEAVE"
        private const val ACTION_PROJECT = "ru.welvetec.android.VOICE_PROJECT"
        /**
         * Together with the VoiceNavigation extras, these make up the four fields of a
         * VoiceSessionKey.
         */
        private const val EXTRA_SESSION_EPOCH = "voice.sessionEpoch"
        private const val EXTRA_PROJECTION = "projection.consent"

        /**
         * Requires owner and channel; for example, an intent that lacks the session epoch gives
         * sessionEpoch -1, and that key then fails the comparison with currentKey unless the
         * current key also holds -1.
         */
        private fun keyOf(intent: Intent): VoiceSessionKey? {
            val owner = intent.getStringExtra(VoiceNavigation.OWNER) ?: return null
            val channel = intent.getStringExtra(VoiceNavigation.CHANNEL_ID) ?: return null
            return VoiceSessionKey(
                owner,
                intent.getLongExtra(VoiceNavigation.ACCOUNT_EPOCH, -1L),
                intent.getLongExtra(EXTRA_SESSION_EPOCH, -1L),
                channel,
            )
        }

        /**
         * Written with the same extras that keyOf reads, so every intent built here parses back to
         * the key it was built from.
         */
        private fun intent(context: Context, key: VoiceSessionKey): Intent =
            Intent(context, VoiceSessionService::class.java)
                .putExtra(VoiceNavigation.OWNER, key.owner)
                .putExtra(VoiceNavigation.ACCOUNT_EPOCH, key.accountEpoch)
                .putExtra(EXTRA_SESSION_EPOCH, key.sessionEpoch)
                .putExtra(VoiceNavigation.CHANNEL_ID, key.channelId)

        /**
         * Low importance keeps the ongoing notification silent.
         */
        private fun channel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.voice_notification_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }

        /** Opens the group's voice channel in the app, through [VoiceNavigation]. */
        private fun open(context: Context, key: VoiceSessionKey, chatId: String?): PendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .setAction(VoiceNavigation.ACTION_OPEN_VOICE)
                    .setData(Uri.parse("welvetec-voice://open/${key.channelId}/${key.sessionEpoch}"))
                    .putExtra(VoiceNavigation.CHAT_ID, chatId)
                    .putExtra(VoiceNavigation.CHANNEL_ID, key.channelId)
                    .putExtra(VoiceNavigation.OWNER, key.owner)
                    .putExtra(VoiceNavigation.ACCOUNT_EPOCH, key.accountEpoch),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /** The data URI keeps the actions of different joins from replacing each other. */
        private fun action(context: Context, name: String, key: VoiceSessionKey): PendingIntent =
            PendingIntent.getService(
                context,
                0,
                intent(context, key).setAction(name)
                    .setData(Uri.parse("welvetec-voice://action/${key.channelId}/${key.sessionEpoch}/$name")),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        fun start(context: Context, key: VoiceSessionKey) {
            // Starting a service this way requires startForeground soon after, which
            // onStartCommand does through show.
            ContextCompat.startForegroundService(context, intent(context, key))
        }

        fun project(context: Context, key: VoiceSessionKey, consent: Intent) {
            // A plain start, because the service is meant to be running in the foreground for this
            // key already; onStartCommand then raises the projection type before calling
            // startProjection.
            context.startService(intent(context, key).setAction(ACTION_PROJECT).putExtra(EXTRA_PROJECTION, consent))
        }
    }
}
