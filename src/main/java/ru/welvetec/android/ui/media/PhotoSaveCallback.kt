/*
 * Receives the result of saving a CameraX photo to a given file and reports it through Compose
 * state, using the alive flag it shares with the disposal cleanup.
 */
package ru.welvetec.android.ui.media

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

private class PhotoSaveCallback(
    private val alive: AtomicBoolean,
    private val file: File,
    private val capturing: MutableState<Boolean>,
    private val review: MutableState<File?>,
    private val error: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        // Once the screen is disposed, nothing owns the saved file, so it is deleted instead of
        // shown.
        if (!alive.get()) {
            file.delete()
            return
        }
        capturing.value = false
        review.value = file
    }

    override fun onError(exception: ImageCaptureException) {
        file.delete(); if (!alive.get()) return
        capturing.value = false
        error.value = true
    }
}
