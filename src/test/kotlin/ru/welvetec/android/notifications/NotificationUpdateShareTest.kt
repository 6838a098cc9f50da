package ru.welvetec.android.notifications

import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import ru.welvetec.android.AppTest
import ru.welvetec.android.BuildConfig
import ru.welvetec.android.update.DownloadProblem
import ru.welvetec.android.update.UpdateState
import ru.welvetec.stub.PublishedApk

/** Message notifications, the app update and sharing into the app, against the stub with two accounts. */
class NotificationUpdateShareTest : AppTest() {
    private var chatId = ""

    override fun seed() {
        val alice = account("alice", "Alice")
        val bob = account("bob", "Bob")
        chatId = server.createDirectChat(alice, bob)
        server.publishAndroid(PublishedApk("0.5.0-debug", 13))
        // This device runs the installed debug build, signed with the same key the server signs with.
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = BuildConfig.VERSION_CODE.toLong()
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(server.signingCertificate))) }
        }
    }

    private fun clickText(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].performClick()

    @Test
    fun theUpdateIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        signIn("alice")
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Settings"), useUnmergedTree = true)[0].performClick()
        waitForText("Version 0.5.0-debug")
        clickText("Download")
        waitForText("Version 0.5.0-debug is ready to install", timeoutMillis = 30_000)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        clickText("Install")
        settle()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertEquals("content://ru.welvetec.android.debug.fileprovider/updates/WelveTec-0.5.0-debug.apk", installer.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue((activity.appUpdater.state.value as UpdateState.Ready).file.isFile)
    }

    @Test
    fun anUpdateIsRefusedUnlessItIsTheSamePackageNewerAndFromTheSameSigner() {
        val updater = activity.appUpdater
        fun downloaded(release: PublishedApk?): UpdateState {
            server.publishAndroid(release)
            waitUntil { updater.state.value != UpdateState.Checking }
            updater.check()
            waitUntil(20_000) { updater.state.value != UpdateState.Checking }
            if (updater.state.value !is UpdateState.Available) return updater.state.value
            updater.download()
            waitUntil(30_000) { updater.state.value !is UpdateState.Downloading }
            return updater.state.value
        }
        assertEquals(DownloadProblem.InvalidPackage, (downloaded(PublishedApk("0.5.1-debug", 14, packageName = "ru.other.app")) as UpdateState.Available).problem)
        assertEquals(DownloadProblem.InvalidPackage, (downloaded(PublishedApk("0.5.2-debug", 12)) as UpdateState.Available).problem)
        assertEquals(DownloadProblem.InvalidPackage, (downloaded(PublishedApk("0.5.3-debug", 15, foreignSigner = true)) as UpdateState.Available).problem)
        assertEquals(UpdateState.UpToDate, downloaded(PublishedApk("0.5.0-beta.4-debug", 12)))
        assertEquals(UpdateState.OtherChannel, downloaded(PublishedApk("0.6.0", 20)))
        assertEquals(UpdateState.CheckFailed, downloaded(null))
        assertTrue(downloaded(PublishedApk("0.5.4-debug", 16)) is UpdateState.Ready)
    }
}
