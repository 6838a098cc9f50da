/*
 * Passes the track to repository.save; saveTrackBlock treats a null result as a failed save.
 */
package ru.welvetec.android.ui.music

import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.api.MusicTrack

internal suspend fun MusicViewModel.saveTrackCall(track: MusicCatalogTrack): MusicTrack? =
    repository.save(track)
