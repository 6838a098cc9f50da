/*
 * Carries one page of catalog tracks; absent fields deserialize to defaults.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class MusicCatalogResponse(
    val tracks: List<MusicCatalogTrack> = emptyList(),
    val page: Int = 1,
    val total: Int = 0,
)
