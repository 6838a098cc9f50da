/*
 * Shows a more-options button for one voice participant and, when it is tapped, a dropdown with
 * the participant's name, a profile entry, an optional video entry, optional per-participant audio
 * controls and optional moderation actions. Tapping the button first copies the current audio
 * settings from readAudio into local state, then opens the menu. The sliders and the mute entry
 * change that local copy and report it through onAudioChange. The Boolean is false for live slider
 * moves and true when a change should be kept, which happens when a drag ends or mute is toggled.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassDropdownMenu
import ru.welvetec.core.designsystem.component.ThinSlider

/**
 * The audio section appears only when readAudio is non-null, so callers that omit it get a menu
 * without volume or mute controls.
 */
@Composable
fun ParticipantMenu(
    name: String,
    onProfile: () -> Unit,
    modifier: Modifier = Modifier,
    readAudio: (() -> ParticipantAudio)? = null,
    onAudioChange: (ParticipantAudio, Boolean) -> Unit = { _, _ -> },
    screenAudio: Boolean = false,
    onOpenVideo: (() -> Unit)? = null,
    moderation: @Composable ((() -> Unit) -> Unit)? = null,
) {
    var open by remember { mutableStateOf(false) }
    // Local copy of the participant's audio settings, refreshed from readAudio each time the menu opens.
    var audio by remember { mutableStateOf(ParticipantAudio()) }
    // A single remembered close lambda is shared by every entry and handed to the moderation
    // content, so each of them dismisses the same menu.
    val close = remember { { open = false } }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = remember(readAudio) {
                {
                    // Reading the settings when the menu opens means the sliders start from the
                    // caller's current values, not from whatever was left from an earlier opening.
                    readAudio?.let { audio = it() }
                    open = true
                }
            },
        ) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_more_vertical),
                stringResource(R.string.voice_participant_controls, name),
            )
        }
        GlassDropdownMenu(open, close) {
            Text(
                name,
                modifier = Modifier
                    .widthIn(min = 240.dp, max = 300.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.voice_participant_information)) },
                leadingIcon = { Icon(ImageVector.vectorResource(R.drawable.ic_mw_person), null) },
                onClick = remember(onProfile) {
                    {
                        close()
                        onProfile()
                    }
                },
            )
            // The lambda parameter named open shadows the menu's open state, so open() here runs
            // the video callback and does not touch visibility.
            onOpenVideo?.let { open ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.voice_participant_open_video)) },
                    leadingIcon = {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_video), null)
                    },
                    onClick = remember(open) {
                        {
                            // The menu is closed before the callback runs, in the same order as
                            // the profile entry.
                            close()
                            open()
                        }
                    },
                )
            }
            readAudio?.let {
                HorizontalDivider()
                // The lambda reads the audio state when it is called, not when it is remembered,
                // so it reports the latest slider or mute value even though it is cached.
                val save = remember(onAudioChange) { { onAudioChange(audio, true) } }
                ParticipantVolume(
                    R.string.voice_participant_volume,
                    audio.voice,
                    remember(onAudioChange) {
                        {
                            // Each slider move replaces the whole settings object and reports it
                            // with false, so the caller can apply it at once without treating it
                            // as final.
                            audio = audio.copy(voice = it)
                            onAudioChange(audio, false)
                        }
                    },
                    save,
                )
                // The screen-share volume row is shown only when screenAudio is true, and it
                // shares the same save lambda as the voice row.
                if (screenAudio) ParticipantVolume(
                    R.string.voice_participant_screen_volume,
                    audio.screen,
                    remember(onAudioChange) {
                        {
                            audio = audio.copy(screen = it)
                            onAudioChange(audio, false)
                        }
                    },
                    save,
                )
                // The entry is labelled with the action it will take, so a muted participant shows
                // unmute; clicking it flips muted and saves at once without closing the menu.
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(
                                if (audio.muted) R.string.voice_participant_unmute
                                else R.string.voice_participant_mute
                            )
                        )
                    },
                    leadingIcon = {
                        Icon(
                            ImageVector.vectorResource(
                                if (audio.muted) R.drawable.ic_mw_audio
                                else R.drawable.ic_mw_mic_off
                            ),
                            null,
                        )
                    },
                    onClick = remember(save) {
                        { audio = audio.copy(muted = !audio.muted); save() }
                    },
                )
            }
            moderation?.let { actions ->
                HorizontalDivider()
                // Moderation content gets the close lambda so its own entries can dismiss the
                // menu.
                actions(close)
            }
        }
    }
}

/**
 * Draws one labelled volume slider whose header shows the current value as a percentage, at the
 * same width range as the menu title.
 */
@Composable
private fun ParticipantVolume(
    label: Int,
    value: Int,
    onChange: (Int) -> Unit,
    onSave: () -> Unit,
) {
    val title = stringResource(label)
    Column(
        modifier = Modifier
            .widthIn(min = 240.dp, max = 300.dp)
            .padding(horizontal = 16.dp)
            .padding(top = 10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            Text(
                stringResource(R.string.voice_participant_percent, value),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // With 59 steps the range from 0 to the maximum has 61 positions and 60 equal gaps. The
        // float position is rounded to an Int before it is reported, so 99.6 becomes 100. onSave
        // fires only when the drag finishes.
        ThinSlider(
            value.toFloat(),
            remember(onChange) { { onChange(it.roundToInt()) } },
            Modifier.fillMaxWidth(),
            valueRange = 0f..MAX_PARTICIPANT_VOLUME.toFloat(),
            steps = 59,
            onValueChangeFinished = onSave,
            label = title,
        )
    }
}
