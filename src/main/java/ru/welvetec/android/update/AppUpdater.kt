/*
 * Finds the latest release by sending a HEAD request to the download route and reading where it
 * redirects, compares it with the installed build, then downloads and verifies the APK in the
 * cache's updates folder. All progress is published through one StateFlow of UpdateState. check
 * and download each start the single tracked job and return early while it is active.
 * installerIntent only yields an intent once the state is Ready and the file still exists.
 */
package ru.welvetec.android.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.welvetec.android.BuildConfig

@Singleton
class AppUpdater @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    /**
     * State, job and nextAutomaticCheck are changed from this main-thread scope, and network work
     * moves to IO. SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    private var job: Job? = null
    /**
     * Uptime in ms before which automatic checks are skipped; 0 lets the first automatic check run
     * at once.
     */
    private var nextAutomaticCheck = 0L

    private val folder get() = File(context.cacheDir, "updates")

    fun check(automatic: Boolean = false) {
        if (job?.isActive == true) return
        // Automatic checks stop once an update is known or the backoff has not passed; manual
        // checks ignore both.
        if (automatic && (_state.value.hasUpdate || SystemClock.elapsedRealtime() < nextAutomaticCheck)) return
        _state.value = UpdateState.Checking
        job = scope.launch {
            // Cancellation is rethrown so a cancelled job is not reported as CheckFailed; any
            // other exception, including failed check/checkNotNull calls in findUpdate, becomes
            // CheckFailed.
            val result = try { withContext(Dispatchers.IO) { findUpdate() } }
                         catch (ce: CancellationException) { throw ce }
                         catch (_: Exception) { UpdateState.CheckFailed }
            // A failure at uptime 1_000_000 allows the next automatic check at 1_120_000 (two
            // minutes); any other result waits 21_600_000 ms (six hours).
            val retry = if (result == UpdateState.CheckFailed) 2 * 60_000L else 6 * 60 * 60_000L
            nextAutomaticCheck = SystemClock.elapsedRealtime() + retry
            _state.value = result
        }
    }

    private fun findUpdate(): UpdateState {
        // The latest release is identified by where the download route redirects to.
        val release = connection(androidDownloadRoute, "HEAD").useConnection { connection ->
            kotlin.check(connection.responseCode in setOf(301, 302, 303, 307, 308))
            checkNotNull(connection.getHeaderField("Location")?.let { AndroidRelease.fromRedirect(it) })
        }
        val installed = checkNotNull(AndroidVersion.parse(BuildConfig.VERSION_NAME))
        // A release whose debug flag differs from the installed one is not compared by version at
        // all.
        if (release.version.debug != installed.debug) return UpdateState.OtherChannel
        val newer = release.version > installed
        // Clears every cached file, including leftover partial- files, except the APK of a
        // strictly newer release.
        folder.listFiles().orEmpty()
            .filterNot { newer && it.name == release.fileName }
            .forEach { it.delete() }
        if (!newer) return UpdateState.UpToDate
        val cached = File(folder, release.fileName)
        // A cached APK is reused only if it still passes verification; otherwise it is removed and
        // must be downloaded again.
        return if (cached.isFile && isInstallableUpdate(context, cached, release.version.name)) {
            UpdateState.Ready(release, cached)
        } else {
            if (cached.isFile) cached.delete()
            UpdateState.Available(release)
        }
    }

    fun download() {
        // Downloading is allowed only from Available; a null percent means progress is not known
        // yet.
        val release = (_state.value as? UpdateState.Available)?.release ?: return
        if (job?.isActive == true) return
        _state.value = UpdateState.Downloading(release, null)
        job = scope.launch {
            _state.value = try {
                UpdateState.Ready(release, withContext(Dispatchers.IO) { fetch(release) })
            } catch (_: InvalidUpdate) {
                UpdateState.Available(release, DownloadProblem.InvalidPackage)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                UpdateState.Available(release, DownloadProblem.Connection)
            }
        }
    }

    private suspend fun fetch(release: AndroidRelease): File {
        folder.mkdirs()
        // Data goes to a partial- file and is renamed only after verification, because findUpdate
        // treats a file with the release name as a ready download.
        val partial = File(folder, "partial-${release.fileName}")
        val output = File(folder, release.fileName)
        try {
            connection(release.apk, "GET").useConnection { response ->
                kotlin.check(response.responseCode == HttpsURLConnection.HTTP_OK)
                val declared = response.contentLengthLong
                // -1 means the length is unknown; a length of 0 or one above the cap is rejected.
                kotlin.check(declared in -1..MAX_APK_BYTES && declared != 0L)
                var copied = 0L
                var lastPercent: Int? = null
                val buffer = ByteArray(64 * 1024)
                response.inputStream.use { input ->
                    partial.outputStream().buffered().use { file ->
                        while (true) {
                            // Lets cancellation stop the blocking copy loop between reads.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            kotlin.check(copied <= MAX_APK_BYTES && (declared < 0 || copied <= declared))
                            file.write(buffer, 0, read)
                            if (declared > 0) {
                                // Capped at 99 so 100 never appears before verification and
                                // rename; 3_000_000 of 10_000_000 bytes gives 30. The state is
                                // only updated when the percent changes.
                                val percent = (copied * 100 / declared).toInt().coerceAtMost(99)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    _state.value = UpdateState.Downloading(release, percent)
                                }
                            }
                        }
                    }
                }
                // Rejects an empty body and any body shorter than the declared length.
                kotlin.check(copied > 0 && (declared < 0 || copied == declared))
            }
            if (!isInstallableUpdate(context, partial, release.version.name)) throw InvalidUpdate()
            kotlin.check(partial.renameTo(output))
        } catch (error: Throwable) {
            partial.delete()
            throw error
        }
        partial.delete()
        return output
    }

    fun installerIntent(): Intent? {
        // If the file has disappeared, for example after the cache was cleared, the state falls
        // back to Available so the download can be repeated.
        val ready = _state.value as? UpdateState.Ready ?: return null
        if (!ready.file.isFile) {
            _state.value = UpdateState.Available(ready.release)
            return null
        }
        val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", ready.file)
        // The read grant lets the installer open the content URI.
        return Intent(Intent.ACTION_INSTALL_PACKAGE, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private fun connection(uri: URI, method: String): HttpsURLConnection {
        val connection = uri.toURL().openConnection() as HttpsURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 30_000
        // Redirects stay unfollowed so findUpdate can read Location; the identity encoding keeps
        // the declared length equal to the bytes read. Timeouts are in ms.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept-Encoding", "identity")
        return connection
    }

    /**
     * Disconnects even when read throws.
     */
    private inline fun <T> HttpsURLConnection.useConnection(read: (HttpsURLConnection) -> T): T {
        try {
            return read(this)
        } finally {
            disconnect()
        }
    }

    /**
     * Raised when a fully downloaded APK fails isInstallableUpdate.
     */
    private class InvalidUpdate : Exception()

    private companion object {
        /**
         * 512 MiB, that is 536_870_912 bytes.
         */
        const val MAX_APK_BYTES = 512L * 1024 * 1024
    }
}

/**
 * Принимает только APK с тем же именем пакета, ожидаемой версией,
 * большим versionCode, чем у текущей сборки, и той же подписью.
 */
internal fun isInstallableUpdate(
    context: Context,
    apk: File,
    expectedVersion: String,
): Boolean {
    val flags = PackageManager.GET_SIGNING_CERTIFICATES
    val pm = context.packageManager
    val current = pm.getPackageInfo(context.packageName, flags)
    val downloaded = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
    // Signers are compared as sets, so their order does not matter; an installed build with no
    // signers rejects every download.
    val currentSigners = current.signingInfo?.apkContentsSigners.orEmpty().toSet()
    return downloaded.packageName == current.packageName &&
        downloaded.versionName == expectedVersion &&
        downloaded.longVersionCode > current.longVersionCode &&
        currentSigners.isNotEmpty() &&
        downloaded.signingInfo?.apkContentsSigners.orEmpty().toSet() == currentSigners
}

/**
 * States in which a newer release is known; check(automatic = true) skips work while this holds.
 */
val UpdateState.hasUpdate: Boolean
    get() = this is UpdateState.Available || this is UpdateState.Downloading || this is UpdateState.Ready
