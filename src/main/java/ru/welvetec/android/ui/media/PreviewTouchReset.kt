/*
 * On disposal, detaches the touch listener from the preview view so its gesture handlers stop
 * receiving events.
 */
package ru.welvetec.android.ui.media

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult

private class PreviewTouchReset(
    private val view: PreviewView,
) : DisposableEffectResult {
    override fun dispose() {
        view.setOnTouchListener(null)
    }
}
