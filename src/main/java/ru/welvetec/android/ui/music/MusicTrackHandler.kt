/*
 * Takes (track, duration, generation) triples and ignores the generation. It clears lyrics and
 * then asks the model to fetch lyrics for a non-null track.
 */
package ru.welvetec.android.ui.music

import kotlin.Triple

import ru.welvetec.core.network.api.MusicTrack

// Обрабатывает смену трека: сбрасывает лирику и загружает её для нового трека.
internal class MusicTrackHandler(private val model: MusicViewModel) {
    suspend operator fun invoke(
        triple: Triple<MusicTrack?, Long, Long>
    ) {
        val current = triple.first
        val duration = triple.second

        // With a null track, lyricsLoading becomes false because no fetch follows.
        model.local.value = model.local.value.copy(
            lyrics = null,
            lyricsLoading = current != null
        )
        if (current != null) {
            model.fetchLyrics(current, duration)
        }
    }
}
