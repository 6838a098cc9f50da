/*
 * Unit tests, under Robolectric, of the settings helpers that depend on the device: reading the
 * device id from an access token, the notification access level, cache usage by kind and which
 * entries may be cleared, preparing a wallpaper photo, and mapping a device description to a
 * platform. Each test works on the real application context and its cache directory.
 */
package ru.welvetec.android.ui.settings

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welvetec.android.notifications.MESSAGE_CHANNEL
import ru.welvetec.android.ui.media.MediaFiles

/** Rules of the settings screen that rest on the device: tokens, notification access, cache, wallpaper photos. */
@RunWith(RobolectricTestRunner::class)
class SettingsDeviceRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds a three-part token from a fixed header, the payload Base64url-encoded without
     * padding, and a fixed signature part; only the payload varies.
     */
    private fun jwt(payload: String) =
        "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"

    @Test
    fun thisDeviceIsReadFromTheAccessTokenAndAnythingMalformedGivesNone() {
        assertEquals("d1", accessTokenDeviceId(jwt("""{"sub":"u","deviceId":"d1"}""")))
        // A number, a blank string, a non-object payload, a middle part that is not Base64, a
        // token of two parts, and null all give null.
        assertNull(accessTokenDeviceId(jwt("""{"deviceId":7}""")))
        assertNull(accessTokenDeviceId(jwt("""{"deviceId":"  "}""")))
        assertNull(accessTokenDeviceId(jwt("""["deviceId"]""")))
        assertNull(accessTokenDeviceId("e30.%%%.sig"))
        assertNull(accessTokenDeviceId("only.two"))
        assertNull(accessTokenDeviceId(null))
    }

    @Test
    fun notificationAccessGoesFromThePermissionDownToTheMessageChannel() {
        // POST_NOTIFICATIONS starts ungranted here, so the permission is the first thing reported.
        assertEquals(NotificationAccess.PermissionRequired, notificationAccess(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Before the first message notification there is no channel: its defaults apply.
        assertEquals(NotificationAccess.Enabled, notificationAccess(app))
        val manager = NotificationManagerCompat.from(app)
        fun channel(importance: Int): NotificationAccess {
            manager.createNotificationChannel(NotificationChannelCompat.Builder(MESSAGE_CHANNEL, importance).setName("Messages").build())
            return notificationAccess(app)
        }
        // An app may only lower its channel's importance, as the user does in the system settings.
        assertEquals(NotificationAccess.Enabled, channel(NotificationManagerCompat.IMPORTANCE_DEFAULT))
        assertEquals(NotificationAccess.Silent, channel(NotificationManagerCompat.IMPORTANCE_LOW))
        assertEquals(NotificationAccess.MessagesDisabled, channel(NotificationManagerCompat.IMPORTANCE_NONE))
        // With notifications turned off for the whole app, AppDisabled is reported even though the
        // channel still exists.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(NotificationAccess.AppDisabled, notificationAccess(app))
    }

    @Test
    fun theCacheIsCountedByKindAndTheDownloadedUpdateIsNotOursToClear() {
        val cache = app.cacheDir
        fun put(path: String, size: Int) = File(cache, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        put("image_cache/0a1b", 100)
        put("clip.MP4", 20)
        put("welvetec-music-1/track.bin", 30)
        put("music-cache/x", 5)
        put("capture/note.m4a", 40)
        put("log.txt", 7)
        put("updates/app.apk", 1000)
        val usage = runBlocking { cacheUsage(app) }
        // Media is 100 + 20 (the .MP4 name counts despite its case), Music 30 + 5 from both folder
        // names, Voice 40 and Other 7; the 1000-byte update is not counted.
        assertEquals(
            mapOf(CacheKind.Media to 120L, CacheKind.Music to 35L, CacheKind.Voice to 40L, CacheKind.Other to 7L),
            usage.bytes,
        )
        // 120 + 35 + 40 + 7.
        assertEquals(202L, usage.total)
        assertTrue(purgeableCacheEntries(cache).none { it.name == "updates" })
        File(cache, "log.txt").delete()
        File(cache, "capture").deleteRecursively()
        // A kind left with no bytes drops out of the map instead of showing zero.
        assertTrue(CacheKind.Voice !in runBlocking { cacheUsage(app) }.bytes)
    }

    @Test
    fun aWallpaperPhotoMustBeAnImageOfAtMostFifteenMegabytesAndIsScaledDown() {
        // Failures come back as exceptions whose message names the rule that was broken.
        fun prepare(file: File) = runCatching { runBlocking { PhotoWallpaperFiles.prepare(app, Uri.fromFile(file)) } }
        val gif = File(app.cacheDir, "anim.gif").apply { writeBytes(ByteArray(10)) }
        assertEquals("wallpaper_format", prepare(gif).exceptionOrNull()?.message)
        // One byte over 15 MiB.
        val huge = File(app.cacheDir, "huge.png").apply { writeBytes(ByteArray(15 * 1024 * 1024 + 1)) }
        assertEquals("wallpaper_size", prepare(huge).exceptionOrNull()?.message)
        // The oversized copy is not left behind.
        assertTrue(MediaFiles.captureDir(app).listFiles()!!.isEmpty())

        // A real 4000 × 3000 PNG written through ImageIO, so BitmapFactory can read the result's
        // size.
        val photo = File(app.cacheDir, "big.png").also { ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val result = prepare(photo).getOrThrow()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(result.path, bounds)
        // Here the 4000 × 3000 photo comes back as 1600 × 1200, keeping 4:3, and the capture
        // directory holds just that one file.
        assertEquals(listOf(1600, 1200, 1), listOf(bounds.outWidth, bounds.outHeight, MediaFiles.captureDir(app).listFiles()!!.size))
        assertTrue(result.length() <= 3 * 1024 * 1024)
    }

    @Test
    fun theDevicePlatformIsReadFromTheDeviceDescription() {
        // Each description maps to the platform in the same position; null gives Unknown.
        assertEquals(
            listOf(DevicePlatform.Android, DevicePlatform.Ios, DevicePlatform.Windows, DevicePlatform.Mac, DevicePlatform.Linux, DevicePlatform.Web, DevicePlatform.Unknown),
            listOf("WelveTec Android 0.5; Pixel 7", "iPhone 15", "Windows 11", "MacBook", "Ubuntu Linux", "Mozilla/5.0", null).map(::devicePlatform),
        )
    }
}
