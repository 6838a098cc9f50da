/*
 * Draws a full-screen player for one track, built only from the values and callbacks passed in.
 * The screen keeps two pieces of its own UI state: whether the lyrics panel replaces the cover,
 * and a seek-bar drag that is still in progress. Position, duration, shuffle, repeat, sleep and
 * error state come in as parameters. Every playback action goes out through a callback, so the
 * caller owns the player and recomposes this screen with fresh values. During a drag the bar and
 * the left clock show the local fraction, and onSeek fires once on release.
 */
package ru.welvetec.android.ui.music

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.MusicLyricsResult
import ru.welvetec.core.network.api.MusicTrack

/**
 * Stateless player content.
 */
@Composable
fun MusicPlayer(
    track: MusicTrack,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Long) -> Unit,
    onClose: () -> Unit,
    error: String? = null,
    buffering: Boolean = false,
    onRetry: () -> Unit = onToggle,
    modifier: Modifier = Modifier,
    lyrics: MusicLyricsResult? = null,
    lyricsLoading: Boolean = false,
    onRetryLyrics: () -> Unit = {},
    hasNext: Boolean = true,
    hasPrevious: Boolean = true,
    onQueue: () -> Unit = {},
    shuffle: Boolean = false,
    repeatMode: Int = 0,
    sleepActive: Boolean = false,
    onShuffle: (() -> Unit)? = null,
    onRepeat: (() -> Unit)? = null,
    onSleep: (() -> Unit)? = null,
) {
    // Theme colour tokens, read once and reused for every tint and background below.
    val c = WelveTecThemeTokens.colors
    // Uses remember rather than rememberSaveable, so the lyrics/artwork choice resets to artwork
    // whenever this composable leaves composition or the activity is recreated.
    var karaoke by remember { mutableStateOf(false) }
    // Drag-scrub: while dragging the thumb follows the finger for live feedback; the
    // player seeks once on release.
    var scrubbing by remember { mutableStateOf(false) }
    // Holds the last dragged fraction. It is read only while scrubbing is true, so a stale value
    // left after release has no effect.
    var scrubFraction by remember { mutableFloatStateOf(0f) }
    // Clamped to at least 1 so the division below cannot divide by zero. With durationMs 0 and
    // positionMs 5000, the fraction is 5000/1, which coerceIn pins to 1.
    val duration = durationMs.coerceAtLeast(1L)
    // Normal playback fraction, for example 45_000 / 180_000 = 0.25, clamped into 0..1 in case the
    // position runs past the duration.
    val rawFraction = (positionMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    // While dragging, the bar follows the finger instead of the player's position, so incoming
    // position updates do not make the thumb jump back.
    val displayFraction = if (scrubbing) scrubFraction.coerceIn(0f, 1f) else rawFraction
    // Uses the clamped duration. Scrubbing to 0.5 of 180_000 ms gives 90_000 ms, which the clock
    // shows as 1:30.
    val displayPositionMs = if (scrubbing) (scrubFraction * duration).toLong() else positionMs
    // Converts a bar fraction into a seek target through MusicLyrics.seekPosition. It passes the
    // unclamped durationMs, not the clamped duration used for display.
    fun seekToFraction(fraction: Float) {
        onSeek(MusicLyrics.seekPosition(fraction, durationMs))
    }

    // The artwork is drawn first and the Column second, so all controls sit on top of the blurred
    // background.
    Box(modifier = modifier.fillMaxSize().background(c.background), contentAlignment = Alignment.TopStart) {
        // Blurred, faded artwork as a soft ambient background; TalkBack-silent.
        val artworkUrl = track.artworkUrl
        // With no usable artwork URL the background is just the theme colour.
        if (!artworkUrl.isNullOrBlank()) {
            // The 72 dp blur and 0.42 alpha keep the image as a soft tint behind the controls
            // rather than a readable picture.
            AsyncImage(
                model = WelveTecEndpoints.absolute(artworkUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(72.dp).graphicsLayer(alpha = 0.42f),
                contentScale = ContentScale.Crop,
            )
        }
        // Status- and navigation-bar insets are applied before the inner padding, so the controls
        // clear the system bars plus 20/12 dp.
        Column(
            modifier = Modifier.fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // An error takes precedence over buffering: the spinner appears only when error is
            // null.
            if (error != null) {
                Text(
                    text = error,
                    modifier = Modifier.padding(12.dp),
                    color = c.danger,
                )
                // onRetry defaults to onToggle, so retry simply re-toggles playback unless the
                // caller supplies something else.
                TextButton(onClick = onRetry) { Text(stringResource(R.string.music_error_retry)) }
            } else if (buffering) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_chevron_down),
                    contentDescription = stringResource(R.string.music_player_close),
                    onClick = onClose,
                )
                // The weighted spacer pushes the sleep and mode buttons to the far end of the row,
                // away from the close chevron.
                Spacer(modifier = Modifier.weight(1f))
                // The sleep button exists only when a handler is given. Its tint is the only cue
                // that a timer is running.
                if (onSleep != null) {
                    GlassIconButton(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_moon),
                        contentDescription = stringResource(R.string.music_sleep_timer),
                        onClick = onSleep,
                        tint = if (sleepActive) c.brandContent else c.foreground,
                    )
                }
                // The label names the mode a tap switches to, so "artwork" is shown while lyrics
                // are on. The button's state description names the current mode instead.
                PlayerModeButton(
                    label = stringResource(if (karaoke) R.string.music_artwork else R.string.music_karaoke),
                    selected = karaoke,
                    onClick = { karaoke = !karaoke },
                )
            }

            // weight(1f) gives this area all the height left over, which keeps the title, seek bar
            // and transport controls fixed at the bottom.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Fades between cover and lyrics whenever karaoke flips. The inner lambda branches
                // on the crossfade's own state, not on karaoke directly.
                Crossfade(
                    targetState = karaoke,
                    animationSpec = musicFade(),
                    label = "player content",
                ) { lyricsMode ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        if (lyricsMode) {
                            // Gets the real playback position, not the scrub preview, and seeks
                            // through onSeek directly without going through seekToFraction.
                            KaraokePanel(
                                result = lyrics,
                                loading = lyricsLoading,
                                positionMs = positionMs,
                                durationMs = durationMs,
                                onSeek = onSeek,
                                onRetry = onRetryLyrics,
                                modifier = Modifier.padding(top = 20.dp),
                            )
                        } else {
                            Cover(track = track)
                        }
                    }
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Shuffle appears only with a handler. The state description tells TalkBack
                // whether it is on or off, because the tint change alone is not announced.
                if (onShuffle != null) {
                    val shuffleState = stringResource(
                        if (shuffle) R.string.music_shuffle_on else R.string.music_shuffle_off,
                    )
                    IconButton(
                        onClick = onShuffle,
                        modifier = Modifier.semantics { stateDescription = shuffleState },
                    ) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.ic_mw_shuffle),
                            contentDescription = stringResource(R.string.music_shuffle),
                            tint = if (shuffle) c.brandContent else c.mutedForeground,
                        )
                    }
                }
                // The queue entry is always shown. Its default handler does nothing.
                TextButton(onClick = onQueue) {
                    Text(
                        text = stringResource(R.string.music_queue),
                        color = c.mutedForeground,
                        fontSize = 12.sp,
                    )
                }
                // The repeat button appears only with a handler. repeatMode is an Int code: 1 is
                // repeat one, 2 is repeat all, and any other value uses the "off" label.
                if (onRepeat != null) {
                    IconButton(onClick = onRepeat) {
                        val repeatState = stringResource(
                            when (repeatMode) {
                                1 -> R.string.music_repeat_one
                                2 -> R.string.music_repeat_all
                                else -> R.string.music_repeat_off
                            },
                        )
                        // Mode 1 switches to the Material RepeatOne icon. Every other mode uses
                        // the app's own repeat drawable and differs only by tint.
                        Icon(
                            imageVector = if (repeatMode == 1) {
                                Icons.Filled.RepeatOne
                            } else {
                                ImageVector.vectorResource(R.drawable.ic_mw_repeat)
                            },
                            contentDescription = repeatState,
                            tint = if (repeatMode == 0) c.mutedForeground else c.brandContent,
                        )
                    }
                }
            }

            // A blank title falls back to the file name, then to an empty string when fileName is
            // null.
            Text(
                text = track.title.ifBlank { track.fileName ?: "" },
                modifier = Modifier.fillMaxWidth(),
                color = c.foreground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank artist shows the localized "unknown artist" string.
            Text(
                text = track.artist.ifBlank { stringResource(R.string.music_unknown_artist) },
                modifier = Modifier.fillMaxWidth(),
                color = c.mutedForeground,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Seeking is disabled until the duration is known.
            MusicSeekBar(
                value = displayFraction,
                onValueChange = { fraction ->
                    scrubbing = true
                    scrubFraction = fraction
                },
                onValueChangeFinished = {
                    scrubbing = false
                    seekToFraction(scrubFraction)
                },
                enabled = durationMs > 0L,
                modifier = Modifier.fillMaxWidth(),
            )
            // The left clock uses displayPositionMs, so it follows the finger while scrubbing. The
            // right clock shows the raw durationMs, which reads 0:00 until a duration is known.
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = playerClock(displayPositionMs),
                    modifier = Modifier.weight(1f),
                    color = c.mutedForeground,
                    fontSize = 11.sp,
                )
                Text(
                    text = playerClock(durationMs),
                    color = c.mutedForeground,
                    fontSize = 11.sp,
                )
            }

            // Transport row, with previous, play/pause and next centred and spaced 22 dp apart.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The button is disabled when there is no previous track. Its tint is set by hand
                // to the disabled colour, because the explicit tint would otherwise keep it
                // looking active.
                IconButton(onClick = onPrevious, enabled = hasPrevious) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_mw_skip_back),
                        contentDescription = stringResource(R.string.music_previous),
                        tint = if (hasPrevious) c.foreground else c.disabledContent,
                    )
                }
                Spacer(Modifier.size(22.dp))
                // Clip comes before background, so the primary fill is drawn as a 64 dp circle.
                IconButton(
                    onClick = onToggle,
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(c.primary),
                ) {
                    // Icon and spoken label both follow isPlaying: pause while playing, play
                    // otherwise.
                    Icon(
                        ImageVector.vectorResource(
                            if (isPlaying) R.drawable.ic_mw_pause else R.drawable.ic_mw_play,
                        ),
                        contentDescription = stringResource(
                            if (isPlaying) R.string.music_pause else R.string.music_play,
                        ),
                        modifier = Modifier.size(30.dp),
                        tint = c.primaryForeground,
                    )
                }
                Spacer(Modifier.size(22.dp))
                // Mirrors the previous button: it is disabled with a grey tint when hasNext is
                // false.
                IconButton(onClick = onNext, enabled = hasNext) {
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_mw_skip_forward),
                        contentDescription = stringResource(R.string.music_next),
                        tint = if (hasNext) c.foreground else c.disabledContent,
                    )
                }
            }
        }
    }
}

// ── pieces ────────────────────────────────────────────────────────────────────

@Composable
private fun PlayerModeButton(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = WelveTecThemeTokens.colors
    // Describes the current mode for accessibility. It is deliberately the opposite of label,
    // which names the target mode.
    val modeState = stringResource(if (selected) R.string.music_karaoke else R.string.music_artwork)
    // The 48 dp minimum height keeps a usable touch target. Clip precedes background so the fill
    // follows the surface shape, and padding comes after clickable so the whole padded area reacts
    // to taps.
    Box(
        modifier = Modifier.heightIn(min = 48.dp).clip(WelveTecShapes.surface)
            .background(if (selected) c.brandContainer else c.muted)
            .semantics { stateDescription = modeState }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) c.brandContent else c.foreground,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Square cover box at 80% of the available width, with rounded corners and a muted fill. It shows
 * a music-note placeholder when the artwork URL is null or blank, and a cropped image otherwise.
 */
@Composable
private fun Cover(track: MusicTrack) {
    val c = WelveTecThemeTokens.colors
    val artworkUrl = track.artworkUrl
    Box(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .aspectRatio(1f)
            .clip(WelveTecShapes.surface)
            .background(c.muted),
        contentAlignment = Alignment.Center,
    ) {
        if (artworkUrl.isNullOrBlank()) {
            // No artwork: show a centered music note placeholder.
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_music2),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = c.mutedForeground,
            )
        } else {
            // Crop fills the square completely, trimming non-square artwork instead of
            // letterboxing it.
            AsyncImage(
                model = WelveTecEndpoints.absolute(artworkUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** m:ss clock used for the seek bar position/duration. */
fun playerClock(ms: Long): String {
    // Negative times, such as an unknown position, show a placeholder instead of a negative clock.
    if (ms < 0) return "--:--"
    // Integer division drops the milliseconds: 125_999 ms becomes 125 s, which shows as "2:05".
    // Minutes are not wrapped into hours, so 3_600_000 ms shows as "60:00".
    val total = ms / 1000
    return String.format("%d:%02d", total / 60, total % 60)
}
