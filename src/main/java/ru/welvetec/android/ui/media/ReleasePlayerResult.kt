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

/** Detaches the surface, then releases the player, so the view never holds a released player. */
private fun releasePlayer(player: MutableState<ExoPlayer?>, surface: MutableState<PlayerView?>) {
    val active = player.value
    player.value = null
    surface.value?.player = null
    active?.release()
}
