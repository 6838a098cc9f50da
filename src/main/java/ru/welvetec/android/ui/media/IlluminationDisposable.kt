/*
 * Undoes a brightness change when its Compose effect is disposed: it writes the saved brightness
 * back and may clear keep-screen-on.
 */
package ru.welvetec.android.ui.media

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class IlluminationDisposable(
    private val active: Boolean,
    private val window: Window?,
    private val previous: Float?,
    private val keptAwake: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // There is nothing to restore when inactive, windowless or when no brightness was saved.
        if (!active || window == null || previous == null) return
        val params = window.attributes
        params.screenBrightness = previous
        window.attributes = params
        if (!keptAwake) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
