/*
 * Hosts the whole app: sets up edge-to-edge system bars, applies the account's theme and interface
 * scale, and turns incoming intents into requests for the root screen. Intent handlers in onCreate
 * and onNewIntent write Compose snapshot fields (counters, a pending share, a notification
 * destination, a launcher shortcut), which RootScreen reads and clears through callbacks.
 * applyDisplayPreference picks the window's refresh rate from DevicePerformance. It runs from
 * onCreate, onResume, the display listener and a LaunchedEffect, so it compares before writing.
 * The display listener and the foreground flag on MessageNotifications are only active between
 * onStart and onStop.
 */
package ru.welvetec.android

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.welvetec.android.notifications.MessageDestination
import ru.welvetec.android.notifications.MessageNotifications
import ru.welvetec.android.ui.RootScreen
import ru.welvetec.android.ui.group.InviteLink
import ru.welvetec.android.ui.media.VoiceRecorder
import ru.welvetec.android.ui.share.IncomingShareViewModel
import ru.welvetec.android.ui.share.SharedContent
import ru.welvetec.android.ui.voice.VoiceNavigation
import ru.welvetec.android.update.AppUpdater
import ru.welvetec.android.update.LocalAppUpdater
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.data.SettingsRepository
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.theme.WelveTecTheme
import ru.welvetec.core.designsystem.theme.accentColorOf
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Single-activity host. Edge-to-edge draws under the status/navigation bars.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var session: SessionRepository

    @Inject
    lateinit var settings: SettingsRepository

    @Inject
    internal lateinit var appUpdater: AppUpdater

    @Inject
    internal lateinit var devicePerformance: DevicePerformance

    @Inject
    internal lateinit var messageNotifications: MessageNotifications

    /**
     * Counts OPEN_MUSIC_PLAYER intents. The value is only ever incremented, so each new intent
     * changes it and the root screen can react to the change. It is saved in onSaveInstanceState
     * and restored in onCreate.
     */
    private var musicOpenRequest by mutableLongStateOf(0L)

    /** Bumped on every `welvetec-call://` open, also while the activity is already running. */
    private var callOpenRequest by mutableLongStateOf(0L)

    /** Non-zero when the last `welvetec-call://` intent had the `answer` host: the id from its
     *  last path segment. */
    private var callAnswerRequest by mutableLongStateOf(0L)

    /**
     * Scoped to this activity by viewModels, so a pending share outlives configuration changes;
     * offerShare hands content to it.
     */
    private val incomingShare: IncomingShareViewModel by viewModels()

    /**
     * Set by offerMessage for OPEN_MESSAGE intents and reset to null once the root screen reports
     * it consumed.
     */
    private var notificationOpen: MessageDestination? by mutableStateOf(null)

    /**
     * Read from the intent on a fresh launch or from the saved id on recreation, and cleared only
     * through onLauncherShortcutConsumed.
     */
    private var launcherShortcut: LauncherShortcut? by mutableStateOf(null)

    // Re-applies the display preference when the display this activity is on changes.
    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}

            override fun onDisplayRemoved(displayId: Int) {}

            override fun onDisplayChanged(displayId: Int) {
                // Changes to other displays are ignored; only the display this window currently
                // sits on re-applies the preference.
                if (currentDisplay?.displayId == displayId) {
                    applyDisplayPreference(devicePerformance.state.value)
                }
            }
        }

    /**
     * From API 30 the activity's own display is used; earlier versions fall back to the window
     * manager's default display.
     */
    @Suppress("DEPRECATION")
    private val currentDisplay: Display?
        get() = if (Build.VERSION.SDK_INT >= 30) display else windowManager.defaultDisplay

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // edge-to-edge with dark bars until the theme is known; the LaunchedEffect below re-applies them per theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        musicOpenRequest = savedInstanceState?.getLong("musicOpenRequest") ?: 0L
        // On recreation the saved shortcut id is used instead of re-reading the intent, so a
        // shortcut already consumed is not replayed.
        launcherShortcut = if (savedInstanceState == null) {
            LauncherShortcut.fromIntent(intent)
        } else {
            LauncherShortcut.fromId(savedInstanceState.getString("launcherShortcut"))
        }
        // Like the call, share and message offers below, this runs only when there is no saved
        // state, so recreating the activity does not repeat the one-time requests of the launching
        // intent.
        if (savedInstanceState == null && intent.action == "ru.welvetec.android.OPEN_MUSIC_PLAYER") musicOpenRequest += 1L
        applyDisplayPreference(devicePerformance.state.value)
        InviteLink.offer(intent)
        VoiceNavigation.offer(intent)
        if (savedInstanceState == null) {
            offerCallIntent(intent)
            offerShare(intent)
            offerMessage(intent)
        }
        setContent {
            val prefs by settings.prefs.collectAsStateWithLifecycle()
            val performance by devicePerformance.state.collectAsStateWithLifecycle()
            // Keyed on mode and simplified only, so other PerformanceState changes do not re-apply
            // the display preference from here.
            LaunchedEffect(performance.mode, performance.simplified) {
                applyDisplayPreference(performance)
            }
            val systemDark = isSystemInDarkTheme()
            val darkTheme =
                when {
                    prefs.themeAuto -> systemDark
                    prefs.theme == "light" -> false
                    prefs.theme == "dark" -> true
                    else -> systemDark
                }
            LaunchedEffect(darkTheme) {
                // themed system bars: white/dark icons follow the palette, transparent scrim.
                enableEdgeToEdge(
                    statusBarStyle =
                    if (darkTheme) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT,
                        )
                    },
                    navigationBarStyle =
                    if (darkTheme) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT,
                        )
                    },
                )
            }
            val accountId by session.accountId.collectAsStateWithLifecycle()
            val state by session.state.collectAsStateWithLifecycle()
            val isSignedIn = state is SessionState.SignedIn
            // Re-runs whenever the account id or the signed-in flag changes; syncSession decides
            // whether anything is loaded.
            LaunchedEffect(accountId, isSignedIn) {
                syncSession(isSignedIn, accountId)
            }
            // Assigned on every recomposition of this block, so the recorder picks up a changed
            // preference without a separate listener.
            VoiceRecorder.noiseSuppression = prefs.micNoiseSuppression
            val baseDensity = LocalDensity.current
            val uiScale = prefs.uiScale
            // interface scale: bump the density the whole subtree sees so sizes/text grow
            // uniformly (100 = native).
            val density =
                remember(baseDensity, uiScale) {
                    androidx.compose.ui.unit.Density(
                        baseDensity.density * (uiScale / 100f),
                        baseDensity.fontScale,
                    )
                }
            CompositionLocalProvider(
                LocalDensity provides density,
                LocalAppUpdater provides appUpdater,
                LocalDevicePerformance provides devicePerformance,
            ) {
                MainContent(darkTheme, prefs, performance)
            }
        }
    }

    /** The themed root: the account's appearance settings and the performance state wrap the
     *  root screen, which receives every request this activity has taken from its intents. */
    @Composable
    private fun MainContent(darkTheme: Boolean, prefs: UserPrefs, performance: PerformanceState) {
        WelveTecTheme(
            darkTheme = darkTheme,
            accent = accentColorOf(prefs.accent),
            uiFont = prefs.uiFont,
            surfaceMaterial = prefs.surfaceMaterial,
            surfaceTransparency = prefs.surfaceTransparency,
            glassStrength = prefs.glassStrength,
            motionEnabled = prefs.motion,
            compact = prefs.compact,
            // The saver mode and the system power saver both ask for solid surfaces.
            reduceGraphics = performance.simplified,
        ) {
            RootScreen(
                musicOpenRequest = musicOpenRequest,
                callOpenRequest = callOpenRequest,
                callAnswerRequest = callAnswerRequest,
                incomingShare = incomingShare,
                notificationOpen = notificationOpen,
                onNotificationConsumed = { notificationOpen = null },
                launcherShortcut = launcherShortcut,
                // Only the shortcut that was handed down is cleared; a newer one stays pending.
                onLauncherShortcutConsumed = { consumed -> if (launcherShortcut == consumed) launcherShortcut = null },
            )
        }
    }

    /** Loads the signed-in account's settings from the server whenever the account changes; a
     *  signed-out session has nothing to load. */
    private suspend fun syncSession(signedIn: Boolean, accountId: String?) {
        // Also returns early when session.selfId does not match the collected accountId, so a
        // refresh never starts while the two values disagree.
        if (!signedIn || accountId == null || session.selfId != accountId) return
        // refresh publishes the cached settings first and the server's copy once it arrives, and
        // drops a reply that comes back for an account that is no longer current.
        settings.refresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one instead of the
        // launching intent.
        setIntent(intent)
        // A plain ACTION_MAIN open leaves any pending shortcut untouched; every other action
        // replaces it with whatever fromIntent returns.
        if (intent.action != Intent.ACTION_MAIN) launcherShortcut = LauncherShortcut.fromIntent(intent)
        InviteLink.offer(intent)
        VoiceNavigation.offer(intent)
        if (intent.action == "ru.welvetec.android.OPEN_MUSIC_PLAYER") musicOpenRequest += 1L
        offerCallIntent(intent)
        offerShare(intent)
        offerMessage(intent)
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop. A null handler delivers callbacks on the
        // calling thread's looper, which is the main thread here.
        ContextCompat.getSystemService(this, DisplayManager::class.java)?.registerDisplayListener(displayListener, null)
        messageNotifications.setForeground(true)
        // Runs on every start, so returning to the app from the background triggers another
        // automatic update check.
        appUpdater.check(automatic = true)
        // Launcher shortcuts are published off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { LauncherShortcut.publish(this@MainActivity) }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the power state first, so the systemSaver flag read just below reflects the
        // current battery saver setting.
        devicePerformance.refreshPower()
        applyDisplayPreference(devicePerformance.state.value)
    }

    override fun onStop() {
        // Unregistered before super.onStop, mirroring the registration in onStart.
        ContextCompat.getSystemService(this, DisplayManager::class.java)?.unregisterDisplayListener(displayListener)
        messageNotifications.setForeground(false)
        super.onStop()
    }

    private fun offerMessage(intent: Intent) {
        if (intent.action == "ru.welvetec.android.OPEN_MESSAGE") {
            notificationOpen = MessageDestination.from(intent)
        }
    }

    private fun offerShare(intent: Intent) {
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE count as shares; any other action returns
        // without a toast.
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return
        val content = SharedContent.from(intent)
        // Content SharedContent cannot read gives the unsupported toast; readable content that the
        // view model rejects gives the busy toast.
        if (content == null) {
            Toast.makeText(this, R.string.share_unsupported, Toast.LENGTH_LONG).show()
        } else if (!incomingShare.offer(content)) {
            Toast.makeText(this, R.string.share_busy, Toast.LENGTH_LONG).show()
        }
    }

    /** A `welvetec-call://` open; the `answer` host carries the id of the call to accept as its
     *  last path segment. */
    private fun offerCallIntent(intent: Intent) {
        val uri = intent.data ?: return
        if (uri.scheme != "welvetec-call") return
        callOpenRequest += 1L
        val answering = uri.host == "answer"
        callAnswerRequest = if (answering) uri.lastPathSegment?.toLongOrNull() ?: 0L else 0L
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null shortcut stores a null string, which fromId receives on restore.
        outState.putLong("musicOpenRequest", musicOpenRequest)
        outState.putString("launcherShortcut", launcherShortcut?.id)
        super.onSaveInstanceState(outState)
    }

    /** Sets the window's preferred display mode and refresh rate from the performance preference;
     *  from API 34 only the refresh rate is requested. */
    private fun applyDisplayPreference(preference: PerformanceState) {
        val display = currentDisplay ?: return
        val modes = display.modesAtCurrentResolution()
        // With no modes the method returns before anything is recorded or requested.
        val fastest = modes.maxByOrNull { it.refreshRate } ?: return
        // Rates are rounded before recording, e.g. 59.94 Hz becomes 60 and 119.88 Hz becomes 120.
        devicePerformance.recordDisplay(display.refreshRate.roundToInt(), fastest.refreshRate.roundToInt())
        val target: Display.Mode? =
            when {
                preference.systemSaver -> null
                preference.mode == PerformanceMode.Saver ->
                    modes.filter { it.refreshRate <= 61f }.minByOrNull { abs(it.refreshRate - 60f) }
                preference.mode == PerformanceMode.Smooth -> fastest
                Build.VERSION.SDK_INT < 35 && fastest.refreshRate > 60f -> fastest
                else -> null
            }
        val modernRefreshRequest = Build.VERSION.SDK_INT >= 34
        // From API 34 the mode id stays 0 and only a rate is requested; earlier versions pin the
        // chosen mode's id.
        val modeId = if (modernRefreshRequest || target == null) 0 else target.modeId
        val rate =
            when {
                target != null -> target.refreshRate
                // This branch covers Saver when no mode is at or below 61 Hz, e.g. a display
                // offering only 90 and 120 Hz; from API 34 a 60 Hz rate is requested anyway. A
                // rate of 0 together with mode id 0 leaves the choice to the system.
                modernRefreshRequest && preference.mode == PerformanceMode.Saver && !preference.systemSaver -> 60f
                else -> 0f
            }
        val params = window.attributes
        // Skipping an unchanged request means the repeated calls from onResume, the listener and
        // the LaunchedEffect do not reassign the window attributes.
        if (params.preferredDisplayModeId == modeId && params.preferredRefreshRate == rate) return
        params.preferredDisplayModeId = modeId
        params.preferredRefreshRate = rate
        window.attributes = params
    }
}
