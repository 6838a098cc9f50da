/*
 * Shows the music position seek bar as a ThinSlider labelled with the music_position string,
 * passing the value, callbacks, enabled state and modifier straight through.
 */
package ru.welvetec.android.ui.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.component.ThinSlider

@Composable
fun MusicSeekBar(value: Float, onValueChange: (Float) -> Unit, onValueChangeFinished: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    ThinSlider(value, onValueChange, modifier, enabled, label = stringResource(R.string.music_position), onValueChangeFinished = onValueChangeFinished)
}
