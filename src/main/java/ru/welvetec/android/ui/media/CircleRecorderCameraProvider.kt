/*
 * Obtains the process camera provider, blocking the calling thread until its future completes.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider

private fun circleRecorderCameraProvider(context: Context): ProcessCameraProvider =
    ProcessCameraProvider.getInstance(context).get()
