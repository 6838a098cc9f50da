/*
 * Suspends until the lifecycle is at least RESUMED, then toggles the camera through the view
 * model.
 */
package ru.welvetec.android.ui.voice

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withStateAtLeast

private suspend fun toggleCameraWhenResumed(
  lifecycle: Lifecycle,
  viewModel: VoiceViewModel,
) {
  lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
    viewModel.toggleCamera()
  }
}
