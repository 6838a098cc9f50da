/*
 * Fetches link previews through discoveryApi, sharing one in-flight request per URL via
 * linkPreviewCache, which is tied to the current session owner and generation and capped at 160
 * entries.
 */
package ru.welvetec.android.ui.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import ru.welvetec.core.network.api.LinkPreview
import ru.welvetec.core.network.api.safeHttpUrl

internal suspend fun ChatViewModel.linkPreview(rawUrl: String): LinkPreview? {
    val url = safeHttpUrl(rawUrl) ?: return null
    val ownerAtEntry = session.selfId ?: return null
    val generationAtEntry = session.generation
    // A new owner or generation cancels every pending request and empties the cache.
    if (linkPreviewOwner != ownerAtEntry to generationAtEntry) {
        linkPreviewCache.values.forEach { it.cancel() }
        linkPreviewCache.clear()
        linkPreviewOwner = ownerAtEntry to generationAtEntry
    }
    // Кэш полон: вытесняем первый завершённый запрос, а если такого нет — отказываемся.
    if (!linkPreviewCache.containsKey(url) && linkPreviewCache.size >= 160) {
        val oldest = linkPreviewCache.entries.firstOrNull { it.value.isCompleted } ?: return null
        linkPreviewCache.remove(oldest.key)
    }
    val request = linkPreviewCache.getOrPut(url) {
        viewModelScope.async { discoveryApi.linkPreview(url) }
    }
    val result = try {
        request.await()
    } catch (e: Throwable) {
        // A failed request is dropped so the next lookup of this link tries again.
        if (request.isCompleted && linkPreviewCache[url] === request) linkPreviewCache.remove(url)
        throw e
    }
    // Results outliving a session switch become null.
    return result.takeIf { session.isCurrent(ownerAtEntry, generationAtEntry) }
}
