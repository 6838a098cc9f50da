// The test-side stand-in of the download host (downloads.example, served by the same TLS server):
// GET or HEAD /download/android redirects (302) to the APK of the newest published Android release,
// /desktop-updates/WelveTec-<version>.apk, which serves the published bytes. Nothing is published
// until a test calls publishAndroidRelease; then the route answers 404.
package ru.welvetec.stub

import java.util.WeakHashMap

private val releases = WeakHashMap<StubServer, MutableList<Pair<String, ByteArray>>>()

/** Publishes an Android release named [version] (e.g. "0.5.0-beta.5-debug"); the newest published one is offered. */
fun StubServer.publishAndroidRelease(version: String, apk: ByteArray = ByteArray(0)) {
    synchronized(releases) { releases.getOrPut(this) { mutableListOf() } += version to apk }
}

/** The answer of the download host for [path], or null when [path] is none of its routes. */
internal fun StubServer.downloads(path: String): Pair<Int, Any?>? {
    val published = synchronized(releases) { releases[this]?.toList().orEmpty() }
    return when {
        path == "/download/android" -> published.lastOrNull()
            ?.let { (version, _) -> 302 to RawReply(302, "text/plain", ByteArray(0), mapOf("Location" to "/desktop-updates/WelveTec-$version.apk")) }
            ?: (404 to obj("message" to "Нет опубликованных версий", "statusCode" to 404))
        path.startsWith("/desktop-updates/WelveTec-") && path.endsWith(".apk") -> published
            .lastOrNull { "/desktop-updates/WelveTec-${it.first}.apk" == path }
            ?.let { 200 to RawReply(200, "application/vnd.android.package-archive", it.second) }
            ?: (404 to obj("message" to "Файл не найден", "statusCode" to 404))
        else -> null
    }
}
