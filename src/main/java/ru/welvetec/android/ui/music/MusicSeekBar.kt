package ru.welvetec.android.ui.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.component.ThinSlider
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

@Composable
fun MusicSeekBar(value: Float, onValueChange: (Float) -> Unit, onValueChangeFinished: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    // Dragging reports each value through onValueChange; onValueChangeFinished is passed on
    // separately for when the drag ends.
    ThinSlider(value, onValueChange, modifier, enabled, valueName = stringResource(R.string.music_position), inactiveColor = WelveTecThemeTokens.colors.foreground, onValueChangeFinished = onValueChangeFinished)
}
