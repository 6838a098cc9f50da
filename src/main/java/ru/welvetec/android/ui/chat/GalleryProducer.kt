package ru.welvetec.android.ui.chat

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvetec.android.ui.media.ViewerItem
import ru.welvetec.core.model.Message

/** Async producer that runs the collection on Dispatchers.Default and emits via ProduceStateScope. */
@JvmInline
internal value class GalleryProducer(private val history: List<Message>) {

    suspend fun produce(scope: ProduceStateScope<List<ViewerItem>>) {
        // Collection runs on Dispatchers.Default, and only the finished list is ever assigned,
        // never a partial one.
        val items = withContext(Dispatchers.Default) {
            GalleryItemsCollector(history).collect()
        }
        // Written after withContext returns, back on the caller's context.
        scope.value = items
    }
}
