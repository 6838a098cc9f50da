package ru.welvetec.android.ui.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Returned from a DisposableEffect, so leaving composition releases the player and its surface.
 */
internal class ReleasePlayerResult(
    private val player: MutableState<ExoPlayer?>,
    private val surface: MutableState<PlayerView?>,
) : DisposableEffectResult {
    override fun dispose() {
        releasePlayer(player, surface)
    }
}
