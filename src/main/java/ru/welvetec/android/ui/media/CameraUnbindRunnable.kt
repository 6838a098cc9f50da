/*
 * Running it unbinds exactly this preview and video capture from the provider, leaving other bound
 * use cases as they are.
 */
package ru.welvetec.android.ui.media

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture

private class CameraUnbindRunnable(
    private val current: ProcessCameraProvider,
    private val preview: Preview,
    private val video: VideoCapture<Recorder>
) : Runnable {
    override fun run() {
        current.unbind(preview, video)
    }
}
