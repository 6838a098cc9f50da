/*
 * A Compose disposal result that unbinds the preview from the process camera provider, and the
 * capture use case too when there is one; it does nothing if no provider has been obtained yet.
 */
package ru.welvetec.android.ui.media

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class CameraUnbinder(
    private val providerDelegate: MutableState<ProcessCameraProvider?>,
    private val capture: ImageCapture?,
    private val preview: Preview,
) : DisposableEffectResult {
    override fun dispose() {
        val provider = providerDelegate.value ?: return
        if (capture == null) provider.unbind(preview) else provider.unbind(preview, capture)
    }
}
