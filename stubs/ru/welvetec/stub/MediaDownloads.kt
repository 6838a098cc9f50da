// The test-side stand-in of the app's server: the log of private media files served (GET
// media/file/... with a valid Bearer token and mw-private=1), so a test can tell which account
// fetched which file.
package ru.welvetec.stub

import java.util.WeakHashMap

/** One private file served: who asked (by the Bearer token), which file URL, which Range. */
data class MediaDownload(val username: String, val url: String, val range: String?)

private val served = WeakHashMap<StubServer, MutableList<MediaDownload>>()

internal fun StubServer.noteDownload(me: Account, url: String, range: String?) {
    synchronized(served) { served.getOrPut(this) { ArrayList() } += MediaDownload(me.username, url, range) }
}

/** The private media files served so far. */
fun StubServer.mediaDownloads(): List<MediaDownload> = synchronized(served) { served[this]?.toList().orEmpty() }
