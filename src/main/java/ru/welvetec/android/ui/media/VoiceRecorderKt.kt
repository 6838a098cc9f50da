/*
 * Connects VoiceRecorder to Compose. rememberVoiceRecorder keeps one recorder per Context across
 * recompositions and throws away an unfinished recording when it leaves composition.
 * VoiceRecordingBar draws the recording row only from values the caller passes in. The bar never
 * reads the recorder itself: the caller supplies sampled amplitudes and elapsed time and decides
 * what the discard and send callbacks do.
 */
@file:JvmName("VoiceRecorderKt")

package ru.welvetec.android.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

@Composable
fun rememberVoiceRecorder(): VoiceRecorder {
    val ctx = LocalContext.current
    // This is keyed on ctx, so a new Context creates a new recorder instead of reusing one tied to
    // the old Context.
    val recorder = remember(ctx) { VoiceRecorder(ctx) }
    // This effect is keyed on recorder, so onDispose runs when the composable leaves composition
    // or the recorder is replaced. A running recording is then discarded rather than left using
    // the microphone; an idle recorder has nothing to clean up.
    DisposableEffect(recorder) {
        onDispose { if (recorder.isRecording) recorder.discard() }
    }
    return recorder
}

/** Полоса записи: точка записи, таймер, мини-волна, удалить и отправить. */
@Composable
fun VoiceRecordingBar(
    amplitudes: List<Float>,
    elapsedMillis: Long,
    onDiscard: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .background(colors.muted)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A small dot in the danger color marks that recording is in progress.
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(colors.danger)
        )
        // The elapsed time comes from the caller; the bar keeps no clock of its own.
        Text(
            formatDuration(elapsedMillis),
            color = colors.foreground,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // With progress set to 1f, every level is drawn in playedColor. weight(1f) gives the
        // waveform the width left over after the dot, the timer and the two buttons.
        Waveform(
            levels = amplitudes,
            progress = 1f,
            playedColor = colors.foreground,
            restColor = colors.mutedForeground,
            modifier = Modifier
                .weight(1f)
                .height(26.dp),
        )
        GlassIconButton(
            ImageVector.vectorResource(R.drawable.ic_mw_trash2),
            stringResource(R.string.voice_discard),
            onDiscard,
            tint = colors.danger,
        )
        // Sending is never disabled here, so a clip that is too short is caught only when
        // VoiceRecorder.stop returns null.
        GlassIconButton(
            ImageVector.vectorResource(R.drawable.ic_mw_send),
            stringResource(R.string.chat_send),
            onSend,
            enabled = true,
        )
    }
}
