/*
 * Host stand-in for the device's reading of a package archive (PackageManager.getPackageArchiveInfo):
 * under Robolectric the framework's parser cannot collect an APK's signatures (its StrictJarFile
 * needs Android's native zip library), so this shadow reads the archive as the system would: the
 * manifest's package, version code and version name through aapt2 (`dump badging`), and, when
 * signatures are asked for, the v1 (JAR) signature verified by the JDK: every entry must verify and
 * carry one and the same signer. An archive that does not parse or verify gives null, as on a device.
 */
package ru.welvetec.stub.host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class PackageArchiveShadow : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val manifest = badging(File(archiveFilePath)) ?: return null
        fun field(name: String) = Regex("""\b$name='([^']*)'""").find(manifest)?.groupValues?.get(1)
        val info = PackageInfo().apply {
            packageName = field("name") ?: return null
            longVersionCode = field("versionCode")?.toLongOrNull() ?: 0L
            versionName = field("versionName")
        }
        if (flags and (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES) != 0) {
            val signer = Signature(jarSigner(File(archiveFilePath)) ?: return null)
            info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
            if (flags and PackageManager.GET_SIGNATURES != 0) info.signatures = arrayOf(signer)
        }
        return info
    }

    private fun badging(apk: File): String? = runCatching {
        val process = ProcessBuilder("aapt2", "dump", "badging", apk.path).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        output.takeIf { process.waitFor() == 0 }?.lineSequence()?.firstOrNull { it.startsWith("package:") }
    }.getOrNull()

    /** The one certificate (DER) that signed every entry, or null when an entry is unsigned, altered or signed otherwise. */
    private fun jarSigner(apk: File): ByteArray? = runCatching {
        JarFile(apk, true).use { jar ->
            val signers = jar.entries().asSequence()
                .filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                .map { entry ->
                    // The JDK checks an entry's digest against the signature once it is read to the end.
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners?.singleOrNull()?.signerCertPath?.certificates?.firstOrNull()?.encoded?.toList()
                }
                .toSet()
            signers.singleOrNull()?.toByteArray()
        }
    }.getOrNull()
}
