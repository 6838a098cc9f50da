/*
 * Closed set of attachment choices, each wrapping one value: a content Uri, a local File, or a
 * MusicTrack.
 */
package ru.welvetec.android.ui.media

import android.net.Uri
import java.io.File
import ru.welvetec.core.network.api.MusicTrack

sealed interface AttachmentSelection {
    data class Media(val uri: Uri) : AttachmentSelection
    data class Capture(val file: File) : AttachmentSelection
    data class Track(val track: MusicTrack) : AttachmentSelection
}
