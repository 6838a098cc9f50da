/*
 * Lists the newest device images and videos for an attachment picker and works out which read
 * permissions apply on the running API level. hasGalleryAccess passes if any one of those
 * permissions is granted. loadGallery queries the image and video collections separately on the IO
 * dispatcher, then merges them and keeps the 120 newest by date added.
 */
package ru.welvetec.android.ui.media

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * API 34 and up adds the user-selected permission, so partial photo access still counts as access;
 * 33 uses the two media permissions; older levels use READ_EXTERNAL_STORAGE.
 */
fun galleryPermissions(api: Int): Array<String> = if (api >= 34) arrayOf(
    Manifest.permission.READ_MEDIA_IMAGES,
    Manifest.permission.READ_MEDIA_VIDEO,
    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
) else if (api >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

fun Context.hasGalleryAccess(): Boolean = galleryPermissions(Build.VERSION.SDK_INT).any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

suspend fun loadGallery(context: Context): List<GalleryItem> = withContext(Dispatchers.IO) {
    // If the query on one collection fails, that collection gives an empty list and the other is
    // still loaded.
    listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to false, MediaStore.Video.Media.EXTERNAL_CONTENT_URI to true).flatMap { (collection, video) ->
        runCatching {
            val query = Bundle().apply {
                putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.MediaColumns.DATE_ADDED))
                putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                putInt(ContentResolver.QUERY_ARG_LIMIT, 120)
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.IS_PENDING} = 0")
            }
            context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED), query, null)?.use { cursor ->
                buildList {
                    // The size check holds each collection to 120 rows even if the provider
                    // ignores the limit; indexes 0 and 1 follow the projection order.
                    while (size < 120 && cursor.moveToNext()) add(GalleryItem(ContentUris.withAppendedId(collection, cursor.getLong(0)), video, cursor.getLong(1)))
                }
            }.orEmpty()
        }.getOrDefault(emptyList())
    }.sortedByDescending(GalleryItem::date).take(120)
}
