// The test-side stand-in of the app's server: the pages of the web as the stub knows them. The stub
// has no internet; a test publishes a page (its title, description and image, as its Open Graph
// tags would give them) and GET link-preview answers from it, else only from the URL itself.
package ru.welvetec.stub

import java.util.WeakHashMap

private val published = WeakHashMap<StubServer, MutableMap<String, Map<String, Any?>>>()

/** Publishes the page at [url] with its Open Graph title, description and image. */
fun StubServer.publishPage(url: String, title: String, description: String? = null, image: String? = null) {
    synchronized(published) { published.getOrPut(this) { LinkedHashMap() } }[url] =
        obj("title" to title, "description" to description, "image" to image)
}

/** What the page at [url] tells about itself (empty when it is not published). */
internal fun StubServer.pageMeta(url: String): Map<String, Any?> =
    synchronized(published) { published[this]?.get(url) }.orEmpty()
