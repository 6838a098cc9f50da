/*
 * Moves uploadTrackFile onto Dispatchers.IO, where its blocking file copy and tag reading run.
 */
package ru.welvetec.android.ui.music

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.welvetec.core.network.api.MusicTrack

internal suspend fun MusicViewModel.uploadTrackCall(uri: Uri): MusicTrack? =
    withContext(Dispatchers.IO) {
        uploadTrackFile(uri)
    }
