/*
 * Holds one gallery entry: its content Uri, a video flag and a date value.
 */
package ru.welvetec.android.ui.media

import android.net.Uri

data class GalleryItem(
    val uri: Uri,
    val video: Boolean,
    val date: Long,
)
