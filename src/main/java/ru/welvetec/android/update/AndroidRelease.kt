package ru.welvetec.android.update

import java.net.URI

data class AndroidRelease(
    val version: AndroidVersion,
    val apk: URI,
) {
    val fileName: String get() = "WelveTec-${version.name}.apk"

    companion object {
        // Accepts only HTTPS links to an APK on the download host, without user info, query or fragment.
        fun fromRedirect(location: String): AndroidRelease? {
            // Relative redirects resolve against the route; a malformed location makes resolve
            // throw, which becomes null.
            val url = runCatching { androidDownloadRoute.resolve(location) }.getOrNull()
                ?: return null
            if (url.scheme != "https" || url.host != androidDownloadRoute.host ||
                url.port !in listOf(-1, 443) ||
                url.rawUserInfo != null || url.rawQuery != null || url.rawFragment != null
            ) {
                return null
            }
            val path = url.rawPath.orEmpty()
            // rawPath keeps percent-escapes, so an encoded name fails version parsing. Example:
            // /desktop-updates/WelveTec-1.2.3-rc.2.apk yields version 1.2.3-rc.2.
            if (!path.startsWith("${APK_DIRECTORY}WelveTec-") || !path.endsWith(".apk")) return null
            val name = path.removePrefix("${APK_DIRECTORY}WelveTec-").removeSuffix(".apk")
            val version = AndroidVersion.parse(name) ?: return null
            return AndroidRelease(version, url)
        }
    }
}

val androidDownloadRoute = URI("https://downloads.example/download/android")
private const val APK_DIRECTORY = "/desktop-updates/"
