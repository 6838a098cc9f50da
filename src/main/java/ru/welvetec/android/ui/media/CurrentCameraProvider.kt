/*
 * Returns the process-wide CameraX provider by waiting on its future.
 */
package ru.welvetec.android.ui.media

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider

private suspend fun currentCameraProvider(context: Context): ProcessCameraProvider = ProcessCameraProvider.getInstance(context).get()
