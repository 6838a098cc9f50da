/*
 * On disposal, removes the given observer from the camera's zoom state; with a null camera there
 * is nothing to remove.
 */
package ru.welvetec.android.ui.media

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

private class ZoomObserverRemover(
    private val active: Camera?,
    private val observer: Observer<ZoomState?>,
) : DisposableEffectResult {
    override fun dispose() {
        active?.cameraInfo?.zoomState?.removeObserver(observer)
    }
}
