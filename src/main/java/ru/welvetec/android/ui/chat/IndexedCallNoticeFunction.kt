package ru.welvetec.android.ui.chat

import ru.welvetec.core.model.Message

// Resolves the content type for the item at the given index.
class IndexedCallNoticeFunction(
    private val items: List<Message>
) : (Int) -> Any? {
    /**
     * Content type is isCallNotice's result for that message; the index must be within items.
     */
    override fun invoke(index: Int): Any? = items[index].isCallNotice()
}
