/*
 * Exposes the view model's link preview lookup as a suspending callable.
 */
package ru.welvetec.android.ui.chat

@JvmInline
internal value class LinkPreviewReference(private val viewModel: ChatViewModel) {
    suspend operator fun invoke(url: String) = viewModel.linkPreview(url)
}
