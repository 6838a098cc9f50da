package ru.welvetec.android.update

import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/**
 * Принимает только APK с тем же именем пакета, ожидаемой версией,
 * большим versionCode, чем у текущей сборки, и той же подписью.
 */
internal fun isInstallableUpdate(
    context: Context,
    apk: File,
    expectedVersion: String,
): Boolean {
    // Signing certificates must be requested, or signingInfo stays empty and the signer comparison
    // below cannot pass.
    val flags = PackageManager.GET_SIGNING_CERTIFICATES
    val pm = context.packageManager
    val current = pm.getPackageInfo(context.packageName, flags)
    // A file that does not parse as a package is rejected.
    val downloaded = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
    // The emptiness check matters: without it, two empty signer sets would compare equal.
    val currentSigners = current.signingInfo?.apkContentsSigners.orEmpty().toSet()
    return downloaded.packageName == current.packageName &&
        downloaded.versionName == expectedVersion &&
        downloaded.longVersionCode > current.longVersionCode &&
        currentSigners.isNotEmpty() &&
        downloaded.signingInfo?.apkContentsSigners.orEmpty().toSet() == currentSigners
}

/**
 * True for Available, Downloading and Ready.
 */
val UpdateState.hasUpdate: Boolean
    get() = this is UpdateState.Available || this is UpdateState.Downloading || this is UpdateState.Ready
