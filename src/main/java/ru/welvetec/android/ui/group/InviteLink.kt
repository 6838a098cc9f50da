package ru.welvetec.android.ui.group

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds an invite token taken from an incoming link whose path starts with `/invite/`.
 * The token stays until [consume] clears it.
 */
object InviteLink {
    /**
     * Process-wide; a newer valid link replaces a token not yet consumed.
     */
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    /** Takes the last path segment of [intent]'s data as token if its path starts with `/invite/`. */
    fun offer(intent: Intent?) {
        val data = intent?.data ?: return
        // Links without an /invite/ path, or with a blank last segment, leave any earlier token
        // unchanged.
        if (!(data.path ?: "").startsWith("/invite/")) return
        // Uri drops the empty segment of "/invite/", so a token needs a segment after "invite".
        (data.lastPathSegment?.takeIf { it.isNotBlank() && data.pathSegments.size > 1 })?.let { _token.value = it }
    }

    /** Clears the captured token. */
    fun consume() {
        _token.value = null
    }
}
