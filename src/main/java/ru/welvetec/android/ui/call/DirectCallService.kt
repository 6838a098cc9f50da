/*
 * Runs a direct call as a foreground service whose ongoing notification mirrors the injected
 * DirectCallSession state. Each start intent carries a call key, and a start binds the service
 * (through operation) only when that key matches the session's current key and the call is past
 * the Incoming phase. Once bound, a main-thread coroutine re-posts the notification on every state
 * change. Notification buttons come back as start intents with END, MUTE or STOP_SHARE actions.
 * The companion builds those intents and also posts and cancels the ringing notification, which
 * the service does not own.
 */
package ru.welvetec.android.ui.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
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

@AndroidEntryPoint
class DirectCallService : Hilt_DirectCallService() {
    @Inject
    lateinit var call: DirectCallSession

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Key of the call this instance serves, or Long.MIN_VALUE until a matching start command is
     * accepted. Notification updates and the hang-up in onDestroy apply only while it equals
     * call.key.
     */
    private var operation = Long.MIN_VALUE

    override fun onCreate() {
        super.onCreate()
        // Runs until onDestroy cancels the scope. Updates are ignored until onStartCommand sets
        // operation, and Incoming states are skipped because notifyIncoming shows those.
        scope.launch {
            call.state.collect { ui ->
                if (ui != null && call.key == operation && ui.phase != CallPhase.Incoming) show(ui)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra yields Long.MIN_VALUE, the same value operation starts with.
        val key = intent?.getLongExtra(EXTRA_KEY, Long.MIN_VALUE) ?: Long.MIN_VALUE
        val ui = call.state.value
        // Commands for any other call, or arriving when there is no state, fall through to the
        // stop check at the end.
        if (key == call.key && ui != null) {
            if (intent?.action == ACTION_END) {
                call.hangUp()
                stopSelf(startId)
                return START_NOT_STICKY
            }
            // Mute and stop-share do not return here, so they fall through and re-post the
            // notification.
            if (intent?.action == ACTION_MUTE) call.toggleMute()
            // The share id must match the one built into the button's PendingIntent, so a button
            // left over from an earlier share cannot stop a newer one.
            if (intent?.action == ACTION_STOP_SHARE &&
                ui.localShareId != null &&
                ui.localShareId == intent.getStringExtra(EXTRA_REQUEST)
            ) {
                call.stopScreenShare()
            }
            // The service stops here while the call is still ringing, and operation stays
            // unchanged.
            if (ui.phase == CallPhase.Incoming) {
                stopSelf(startId)
                return START_NOT_STICKY
            }
            operation = key
            if (intent?.action == ACTION_PROJECT) {
                // If the request id is missing, or the session no longer accepts this consent for
                // the key, the command is dropped without any failure report.
                val request = intent.getStringExtra(EXTRA_REQUEST) ?: return START_NOT_STICKY
                if (!call.acceptsScreenConsent(key, request)) return START_NOT_STICKY
                @Suppress("DEPRECATION")
                val consent = intent.getParcelableExtra<Intent>(EXTRA_PROJECTION)
                // The service must already be in the foreground with the media projection type
                // before the projection starts. If that fails, the session is told and the service
                // keeps running.
                if (consent == null || !show(ui, preparingProjection = true)) {
                    call.projectionFailed(key, request)
                    return START_NOT_STICKY
                }
                call.startProjection(key, request, consent)
                return START_NOT_STICKY
            }
            // State is read again because toggleMute or stopScreenShare above may have changed it.
            // serviceReady is called only after startForeground succeeds.
            if (show(call.state.value ?: ui)) call.serviceReady(key)
            return START_NOT_STICKY
        }
        // A stray command stops only when the service is not bound to the current call or there is
        // no state, so a stale tap cannot end an active call.
        if (operation != call.key || ui == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    /**
     * Returns whether startForeground succeeded. On an ordinary failure it reports serviceFailed
     * and stops the service. During projection setup it only returns false and leaves the handling
     * to the caller.
     */
    private fun show(ui: DirectCallUi, preparingProjection: Boolean = false): Boolean {
        return try {
            channels(this)
            val peer = person(this, ui)
            val notification = NotificationCompat.Builder(this, ACTIVE_CHANNEL)
                .setSmallIcon(R.drawable.ic_voice_notification)
                .setContentTitle(peer.name)
                .setContentText(getString(if (ui.localShareId != null) R.string.voice_screen_sharing else R.string.call_active))
                .setContentIntent(open(this, operation))
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(peer, action(this, ACTION_END, operation)))
                .addAction(R.drawable.ic_voice_notification, getString(if (ui.muted) R.string.voice_unmute else R.string.voice_mute), action(this, ACTION_MUTE, operation))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .also { builder ->
                    ui.localShareId?.let {
                        builder.addAction(
                            R.drawable.ic_voice_notification,
                            getString(R.string.voice_stop_screen),
                            action(this, ACTION_STOP_SHARE, operation, it)
                        )
                    }
                }
                .build()
            // Microphone always; camera for video calls; media projection while sharing or about to share.
            val types = (if (ui.video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    (if (preparingProjection || ui.localShareId != null) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
            // For example, a video call that is sharing its screen passes CAMERA | MICROPHONE |
            // MEDIA_PROJECTION, while an audio call with no share passes MICROPHONE alone.
            ServiceCompat.startForeground(this, ACTIVE_NOTIFICATION, notification, types)
            true
        } catch (_: Exception) {
            if (preparingProjection) return false
            call.serviceFailed(operation)
            stopSelf()
            false
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // If the service is still bound to the current call when destroyed, it hangs up with the
        // connection-lost message.
        if (call.key == operation) call.hangUp(ru.welvetec.android.R.string.call_connection_lost)
        super.onDestroy()
    }
    override fun onBind(intent: Intent?) = null

    companion object {
        /**
         * Separate ids let the ringing and ongoing notifications exist side by side and be
         * cancelled on their own.
         */
        private const val ACTIVE_NOTIFICATION = 4140
        private const val RING_NOTIFICATION = 4141
        private const val ACTIVE_CHANNEL = "direct-call-active"
        private const val RING_CHANNEL = "direct-call-incoming"
        private const val EXTRA_KEY = "operation"
        private const val EXTRA_REQUEST = "projection.request"
        private const val EXTRA_PROJECTION = "projection.consent"
        private const val ACTION_END = "ru.welvetec.call.END"
        private const val ACTION_MUTE = "ru.welvetec.call.MUTE"
        private const val ACTION_STOP_SHARE = "ru.welvetec.call.STOP_SHARE"
        private const val ACTION_PROJECT = "ru.welvetec.call.PROJECT"

        private fun person(context: Context, ui: DirectCallUi): Person = Person.Builder()
            .setName(ui.peer.name.ifBlank { context.getString(R.string.call_peer) }).build()
        private fun manager(context: Context): NotificationManager = context.getSystemService(NotificationManager::class.java)
        /**
         * Called before each post so both channels exist. Creating an existing channel id again
         * keeps the user's settings. The ringing channel has high importance but no sound.
         */
        private fun channels(context: Context) {
            val title = context.getString(R.string.call_channel)
            manager(context).createNotificationChannels(listOf(
                NotificationChannel(ACTIVE_CHANNEL, title, NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(
                    RING_CHANNEL,
                    context.getString(R.string.call_incoming),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { setSound(null, null) },
            ))
        }
        private fun open(context: Context, operation: Long, answer: Boolean = false): PendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setData(Uri.parse("welvetec-call://${if (answer) "answer" else "open"}/$operation")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        private fun action(context: Context, name: String, operation: Long, request: String? = null): PendingIntent = PendingIntent.getService(
            context,
            0,
            intent(context, operation).setAction(name).putExtra(EXTRA_REQUEST, request)
                .setData(Uri.Builder().scheme("welvetec-call").authority("action")
                    .appendPath(operation.toString()).appendPath(name)
                    .apply { request?.let { appendPath(it) } }.build()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        private fun intent(context: Context, operation: Long): Intent = Intent(context, DirectCallService::class.java)
            .putExtra(EXTRA_KEY, operation)
        /**
         * Uses startForegroundService, so the service is expected to reach startForeground through
         * show.
         */
        fun start(context: Context, key: Long) =
            ContextCompat.startForegroundService(context, intent(context, key))
        /**
         * Uses plain startService. The request id and the consent Intent travel as extras to the
         * ACTION_PROJECT branch.
         */
        fun project(context: Context, key: Long, request: String, consent: Intent) {
            context.startService(intent(context, key).setAction(ACTION_PROJECT)
                .putExtra(EXTRA_REQUEST, request).putExtra(EXTRA_PROJECTION, consent))
        }
        /**
         * Posts the ringing notification directly without starting the service. Decline sends
         * ACTION_END to the service, and answer opens MainActivity with the answer URI.
         * runCatching swallows any exception.
         */
        fun notifyIncoming(context: Context, state: DirectCallUi, key: Long) {
            runCatching {
                channels(context)
                val peer = person(context, state)
                val contentIntent = open(context, key)
                val notification = NotificationCompat.Builder(context, RING_CHANNEL)
                    .setSmallIcon(R.drawable.ic_voice_notification)
                    .setContentTitle(peer.name)
                    .setContentText(context.getString(if (state.video) R.string.call_incoming_video else R.string.call_incoming))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setContentIntent(contentIntent)
                    .setStyle(NotificationCompat.CallStyle.forIncomingCall(peer, action(context, ACTION_END, key), open(context, key, answer = true)))
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .build()
                manager(context).notify(RING_NOTIFICATION, notification)
            }
        }
        /**
         * Removes only the ringing notification and leaves the ongoing notification to the
         * service.
         */
        fun cancelIncoming(context: Context) = manager(context).cancel(RING_NOTIFICATION)
    }
}
