package ru.welvetec.core.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WelveTecEndpointsTest {
    private val file = "https://app.example/api/media/file/ab_1/cd-2/clip.mp4"

    @Test
    fun mediaFilesAreCanonicalOnlyOnAllowedOriginsAndPaths() {
        // The www alternate host maps to the main origin, and the query and fragment are dropped.
        assertEquals(
            "https://app.example/api/media/file/ab_1/cd-2/clip.mp4",
            WelveTecEndpoints.canonicalMediaFile("https://www.alt.example/api/media/file/ab_1/cd-2/clip.mp4?x=1#f".toHttpUrl()).toString(),
        )
        // Each URL breaks one rule: plain http, a non-default port, credentials, a foreign host, a
        // path outside /api/media/file, an extra segment, a dot in a directory segment, or a
        // dot-segment tail. Each URL also serves as its own failure message.
        listOf(
            "http://app.example/api/media/file/a/b/c.mp4",
            "https://app.example:8443/api/media/file/a/b/c.mp4",
            "https://user:pw@app.example/api/media/file/a/b/c.mp4",
            "https://evil.example/api/media/file/a/b/c.mp4",
            "https://app.example/api/media/other/a/b/c.mp4",
            "https://app.example/api/media/file/a/b/c/d.mp4",
            "https://app.example/api/media/file/a.b/b/c.mp4",
            "https://app.example/api/media/file/a/b/..",
        ).forEach { assertNull(it, WelveTecEndpoints.canonicalMediaFile(it.toHttpUrl())) }
    }

    @Test
    fun posterIsWrittenAsRelativePathAndReadBackOnlyForVideos() {
        // The poster is file with .mp4 swapped for .jpg, an absolute URL that is stored as a
        // percent-encoded relative path in the poster parameter.
        val withPoster = WelveTecEndpoints.withMediaPoster("/api/media/file/ab_1/cd-2/clip.mp4", "$file.jpg".replace(".mp4.jpg", ".jpg"))
        assertEquals("/api/media/file/ab_1/cd-2/clip.mp4?poster=%2Fapi%2Fmedia%2Ffile%2Fab_1%2Fcd-2%2Fclip.jpg", withPoster)
        // Reading the parameter resolves that path back against the origin.
        assertEquals("https://app.example/api/media/file/ab_1/cd-2/clip.jpg", WelveTecEndpoints.mediaPosterUrl(withPoster))
        // A poster that is not an image, or a media file that is not a video, leaves the URL as it is.
        assertEquals(file, WelveTecEndpoints.withMediaPoster(file, file))
        val image = "https://app.example/api/media/file/a/b/p.png"
        assertEquals(image, WelveTecEndpoints.withMediaPoster(image, image))
        // A poster on another host is not read back.
        assertNull(WelveTecEndpoints.mediaPosterUrl("$file?poster=https://evil.example/x.jpg"))
    }

    @Test
    fun relativeUrlsResolveAgainstTheOrigin() {
        assertEquals("https://app.example/a.png", WelveTecEndpoints.absolute("/a.png"))
        // A path without a leading slash resolves the same way, and a full URL passes through
        // unchanged.
        assertEquals("https://app.example/a.png", WelveTecEndpoints.absolute("a.png"))
        assertEquals("http://x.example/a", WelveTecEndpoints.absolute("http://x.example/a"))
    }
}
