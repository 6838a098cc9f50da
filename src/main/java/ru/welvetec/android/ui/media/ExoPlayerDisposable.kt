/*
 * Releases the wrapped ExoPlayer when the DisposableEffect that returns this object is disposed.
 */
package ru.welvetec.android.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
