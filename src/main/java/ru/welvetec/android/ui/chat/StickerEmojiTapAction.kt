/*
 * Binds one emoji string into a no-argument callback that passes it on.
 */
package ru.welvetec.android.ui.chat

private class StickerEmojiTapAction(
    private val onEmoji: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() {
        onEmoji(emoji)
    }
}
