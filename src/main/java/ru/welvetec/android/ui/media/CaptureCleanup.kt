/*
 * On disposal, clears the shared alive flag so that pending save callbacks discard their output,
 * and deletes any capture or review files still held.
 */
package ru.welvetec.android.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

private class CaptureCleanup(
    private val alive: AtomicBoolean,
    private val target: MutableState<File?>,
    private val review: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        alive.set(false)
        target.value?.delete()
        review.value?.delete()
    }
}
