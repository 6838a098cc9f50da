package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState

/** Opens the media viewer for the given url. */
@JvmInline
internal value class ViewerUrlSetter(private val viewerUrl: MutableState<String?>) : (String) -> Unit {
    /**
     * Overwrites any previous url; one url is held at a time.
     */
    override fun invoke(url: String) { viewerUrl.value = url }
}
