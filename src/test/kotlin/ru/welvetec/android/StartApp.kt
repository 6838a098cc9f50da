package ru.welvetec.android

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.welvetec.stub.StubServer
import ru.welvetec.stub.host.BoundServices
import ru.welvetec.stub.host.DeviceNetwork

/**
 * Starts the app in its host (the README's start command):
 * `mvn -B -q test -Dtest=StartApp [-Dapp.intent=...] [-Dapp.user=alice]`.
 * The stub server from `stubs/` runs with alice and bob (password "password") and their chat;
 * Robolectric creates WelveTecApp and launches MainActivity with the launcher intent, or with
 * `app.intent`: a link (`https://chat.example/invite/<token>`, `welvetec-call://open/1`), `share:<text>`
 * or `shortcut:<new-chat|saved|notes|music>`. With `app.user` that account signs in first (there is no
 * stored session otherwise, so the sign-in screen shows). When the first screen is drawn it prints
 * the texts the screen shows and saves the window as `target/app-screen.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServer()

    private val stub = object : ExternalResource() {
        override fun before() {
            server.start()
            val alice = server.createAccount("alice", displayName = "Alice")
            val bob = server.createAccount("bob", displayName = "Bob")
            server.sendMessage(bob, server.createDirectChat(alice, bob), "Hi Alice!")
            // The host serves the app's bound services (the music session) before MainActivity starts.
            BoundServices.serveDeclared(ApplicationProvider.getApplicationContext())
        }

        override fun after() {
            BoundServices.release()
            server.stop()
        }
    }

    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launchIntent())) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        checkNotNull(activity)
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun launchIntent(): Intent {
        val main = Intent(Intent.ACTION_MAIN).setClassName("ru.welvetec.android", MainActivity::class.java.name)
        val given = System.getProperty("app.intent")?.takeIf { it.isNotBlank() } ?: return main.addCategory(Intent.CATEGORY_LAUNCHER)
        return when {
            given.startsWith("share:") ->
                main.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, given.removePrefix("share:"))
            given.startsWith("shortcut:") ->
                main.setAction("ru.welvetec.android.OPEN_SHORTCUT").putExtra("launcherShortcutId", given.removePrefix("shortcut:"))
            else -> main.setAction(Intent.ACTION_VIEW).setData(Uri.parse(given))
        }
    }

    @Test
    fun start() {
        DeviceNetwork.bringUp(compose.activity)
        System.getProperty("app.user")?.takeIf { it.isNotBlank() }?.let { user ->
            println("sign-in as $user: " + runBlocking { compose.activity.session.signIn(user, "password") })
        }
        // Until the first screen (not the splash) is drawn and the stub has answered.
        val end = System.currentTimeMillis() + 20_000
        do {
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            Thread.sleep(250)
        } while (texts().isEmpty() && System.currentTimeMillis() < end)
        repeat(8) { ShadowLooper.idleMainLooper(); compose.waitForIdle(); Thread.sleep(250) }

        println("---- the screen shows ----")
        texts().forEach(::println)
        val png = File("target/app-screen.png")
        png.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- window saved as ${png.absolutePath} ----")
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) }
        }
}
