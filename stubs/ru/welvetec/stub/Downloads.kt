// The test-side stand-in of the app's download host, https://downloads.example: the Android
// download route (HEAD or GET /download/android) redirects to the published release's APK under
// /desktop-updates/WelveTec-<version>.apk, and that path serves the APK. The APK is built here for
// the release a test publishes: aapt2 links a manifest with its package, version code and name,
// and it is JAR-signed with this server's own key (stub.p12, alias "stub"), or with a key made for
// the purpose when the release is to come from a foreign signer. With nothing published the route
// answers 404.
package ru.welvetec.stub

import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.QueryStringDecoder
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner

/** A release on the download host: what its APK's manifest says, and who signed it. */
data class PublishedApk(
    val versionName: String,
    val versionCode: Long,
    val packageName: String = "ru.welvetec.android",
    val foreignSigner: Boolean = false,
)

internal class Downloads(private val keystore: File, private val password: String) {
    var published: PublishedApk? = null
    private val built = HashMap<PublishedApk, ByteArray>()

    /** The certificate (DER) this server signs its APKs with. */
    val signingCertificate: ByteArray get() = key("stub", keystore).second.encoded

    fun handle(request: FullHttpRequest): Pair<Int, Any?> {
        val path = QueryStringDecoder(request.uri()).rawPath()
        val release = published
        val apkPath = release?.let { "/desktop-updates/WelveTec-${it.versionName}.apk" }
        return when {
            release == null -> notFound(path)
            path == "/download/android" ->
                302 to RawReply(302, "text/plain", ByteArray(0), mapOf("Location" to "https://$HOST$apkPath"))
            path == apkPath && request.method().name() in setOf("GET", "HEAD") ->
                200 to RawReply(200, "application/vnd.android.package-archive", apk(release))
            else -> notFound(path)
        }
    }

    private fun notFound(path: String) = 404 to obj("message" to "Не найдено: $path", "statusCode" to 404)

    private fun apk(release: PublishedApk): ByteArray = synchronized(built) {
        built.getOrPut(release) {
            val dir = Files.createTempDirectory("stub-apk").toFile()
            try {
                File(dir, "AndroidManifest.xml").writeText(
                    """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${release.packageName}"
                    |    android:versionCode="${release.versionCode}" android:versionName="${release.versionName}">
                    |    <uses-sdk android:minSdkVersion="29" android:targetSdkVersion="29" />
                    |    <application android:label="WelveTec" />
                    |</manifest>
                    |""".trimMargin(),
                )
                val unsigned = File(dir, "unsigned.apk")
                run(dir, "aapt2", "link", "-o", unsigned.path, "-I", FRAMEWORK, "--manifest", File(dir, "AndroidManifest.xml").path)
                val (privateKey, certificate) = if (release.foreignSigner) foreignKey(dir) else key("stub", keystore)
                val signed = File(dir, "signed.apk")
                ZipFile(unsigned).use { zip ->
                    signed.outputStream().use { out ->
                        JarSigner.Builder(privateKey, CertificateFactory.getInstance("X.509").generateCertPath(listOf(certificate)))
                            .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT")
                            .build().sign(zip, out)
                    }
                }
                signed.readBytes()
            } finally {
                dir.deleteRecursively()
            }
        }
    }

    private fun key(alias: String, store: File): Pair<PrivateKey, X509Certificate> {
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        return keys.getKey(alias, password.toCharArray()) as PrivateKey to keys.getCertificate(alias) as X509Certificate
    }

    /** A key of someone else, made with the JDK's keytool. */
    private fun foreignKey(dir: File): Pair<PrivateKey, X509Certificate> {
        val store = File(dir, "foreign.p12")
        run(dir, File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "foreign", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "365", "-dname", "CN=someone.else", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", password, "-keypass", password)
        return key("foreign", store)
    }

    private fun run(dir: File, vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }

    companion object {
        const val HOST = "downloads.example"
        const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
    }
}
