/*
 * Copies an image into photoDirectory under a random .jpg name, then, under preferenceLock and
 * only while owner/epoch is current, stores it as the owner's enabled photo and refreshes _prefs.
 */
package ru.welvetec.core.data

import java.io.File
import java.util.UUID

internal fun SettingsRepository.savePhotoWallpaper(owner: String, file: File, epoch: Long): Boolean? {
    if (!photoDirectory.isDirectory && !photoDirectory.mkdirs()) error("Wallpaper storage unavailable")
    val output = File(photoDirectory, "${UUID.randomUUID()}.jpg")
    // Read before the preferences are rewritten, so it still points at the file being replaced.
    val previous = photoFile(owner)
    try {
        file.copyTo(output, overwrite = false)
        synchronized(preferenceLock) {
            check(session.isCurrent(owner, epoch)) { "Account changed" }
            val committed = photos.edit()
                .putString("file:$owner", output.name)
                .putBoolean("enabled:$owner", true)
                .commit()
            if (!committed) error("Wallpaper could not be saved")
            if (session.isCurrent(owner, epoch)) _prefs.value = withLocalPhoto(owner, _prefs.value)
        }
        // Null means the owner had no earlier photo; otherwise it reports whether deleting that
        // file succeeded.
        return previous?.delete()
    } catch (error: Exception) {
        // Drop the partially saved copy before rethrowing.
        output.delete()
        throw error
    }
}
