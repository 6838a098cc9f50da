/*
 * Loads the own and store sticker catalogs in sequence under withAccount for the given owner and
 * generation, then publishes the error flag and merged packs only while that session is current.
 * Cancellation propagates; any other exception just leaves that half null.
 */
package ru.welvetec.android.ui.chat

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.welvetec.core.network.api.StickerCatalog
import ru.welvetec.core.network.api.StickerPack
import ru.welvetec.core.network.auth.withAccount

/** Стикеры: свой каталог и магазин. Сбой одной половины не гасит другую,
 *  а ошибка выставляется, если не загрузилась хотя бы одна из них. */
internal fun ChatViewModel.loadStickers(ownerAtEntry: String, generationAtEntry: Long) {
    viewModelScope.launch {
        try {
            val mine: StickerCatalog? = try {
                withAccount(ownerAtEntry, generationAtEntry) { loadMineCatalog() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            val store: StickerCatalog? = try {
                withAccount(ownerAtEntry, generationAtEntry) { loadStoreCatalog() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A stale session publishes nothing, though finally still clears loading.
            if (!session.isCurrent(ownerAtEntry, generationAtEntry)) return@launch
            _stickersError.value = mine == null || store == null
            // With both halves failed, existing packs stay untouched.
            if (mine != null || store != null) {
                // Non-empty favorites become a leading synthetic pack with id favorites.
                val favorites = mine?.favorites.orEmpty().takeIf { it.isNotEmpty() }
                    ?.let { listOf(StickerPack(id = "favorites", mine = true, stickers = it)) }
                    ?: emptyList()
                // Own packs precede store packs, so distinctBy keeps the own copy of a shared id.
                _stickerPacks.value = favorites + ((mine?.packs ?: emptyList()) + (store?.packs ?: emptyList()))
                    .distinctBy { it.id }
            }
        } finally {
            _stickersLoading.value = false
        }
    }
}
