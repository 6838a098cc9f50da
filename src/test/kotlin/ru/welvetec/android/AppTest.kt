package ru.welvetec.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.welvetec.core.data.AuthOutcome
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.datastore.TokenDataStore
import ru.welvetec.core.network.socket.WelveTecSocket
import ru.welvetec.stub.Account
import ru.welvetec.stub.StubServer
import ru.welvetec.stub.host.BoundServices
import ru.welvetec.stub.host.DeviceNetwork

/**
 * Base of the app's job tests: the stub server runs (with [seed] called before the app starts),
 * the host serves the app's bound services, MainActivity starts on the app's own graph, the device
 * is online. [signIn] signs an account in through the app's SessionRepository; screens and view
 * models are the app's own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StubServer()

    /** Accounts and chats that exist before the app starts. */
    open fun seed() {}

    private val stub = object : ExternalResource() {
        override fun before() {
            // The app's token DataStore is one per process and outlives a test's app: each test
            // starts with no stored session unless seed() stores one.
            runBlocking { TokenDataStore(ApplicationProvider.getApplicationContext()).run { clear(); setActiveAccount(null) } }
            server.start()
            seed()
            // The host serves the app's bound services (the music session) before MainActivity starts.
            BoundServices.serveDeclared(ApplicationProvider.getApplicationContext())
        }

        override fun after() {
            // The test's app lives on in this JVM, where a device would end its process: its socket
            // would go on reconnecting to later tests' stubs and hold the shared Socket.IO client's
            // connections to the host.
            session?.let { SessionRepository::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(it) as WelveTecSocket }
                ?.disconnect()
            BoundServices.release()
            server.stop()
        }
    }

    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    /** A test that hangs (the emulated clock stands still while the main thread waits) fails instead. */
    private val watchdog = object : ExternalResource() {
        private var timer: java.util.Timer? = null

        override fun before() {
            val main = Thread.currentThread()
            timer = java.util.Timer("test-watchdog", true).apply {
                schedule(object : java.util.TimerTask() {
                    override fun run() {
                        System.err.println("Test still running after 4 min; main thread:\n" + main.stackTrace.joinToString("\n\tat "))
                        main.interrupt()
                    }
                }, 240_000L, 30_000L)
            }
        }

        override fun after() { timer?.cancel() }
    }

    /**
     * The app takes a new intent as its activity's own (onNewIntent); the test's scenario only
     * follows, and closes, an activity whose intent is the one it started it with.
     */
    private val launchIntent = object : ExternalResource() {
        private var intent: android.content.Intent? = null

        override fun before() { intent = activity.intent }

        override fun after() { runCatching { intent?.let { activity.intent = it } } }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(watchdog).around(stub).around(compose).around(launchIntent)

    val activity: MainActivity get() = compose.activity

    private var session: SessionRepository? = null

    @Before
    fun online() {
        session = activity.session
        DeviceNetwork.bringUp(activity)
        settle()
    }

    fun account(name: String, displayName: String? = null): Account =
        server.account(name) ?: server.createAccount(name, displayName = displayName ?: name.replaceFirstChar(Char::uppercase))

    fun signIn(name: String, password: String = "password") {
        val outcome = runBlocking { activity.session.signIn(name, password) }
        check(outcome is AuthOutcome.Success) { "sign-in failed: $outcome" }
        settle()
    }

    /** A view model from the app's own Hilt graph, scoped to the activity. */
    inline fun <reified T : ViewModel> viewModel(): T = ViewModelProvider(activity)[T::class.java]

    /** Lets the app's coroutines, the socket and the stub exchange what they have queued. */
    fun settle(rounds: Int = 4) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            Thread.sleep(150)
        }
        compose.waitForIdle()
    }

    /** Waits (up to [timeoutMillis]) until [condition] holds, settling the app between checks. */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            settle(1)
        }
    }

    fun waitForText(text: String, substring: Boolean = true, timeoutMillis: Long = 20_000): SemanticsNodeInteraction {
        val matcher: SemanticsMatcher = hasText(text, substring = substring)
        try {
            waitUntil(timeoutMillis) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: IllegalStateException) {
            // What the screen shows instead.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(isRoot())[it].printToString()) }
            throw IllegalStateException("\"$text\" not shown", e)
        }
        return compose.onAllNodes(matcher, useUnmergedTree = true)[0]
    }
}
