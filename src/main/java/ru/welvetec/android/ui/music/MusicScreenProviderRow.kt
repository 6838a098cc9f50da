/*
 * Shows a horizontal row of two provider chips, one per music source, with the chip whose id
 * equals the state's provider marked selected. Tapping a chip passes its fixed id string to the
 * view model's onProviderChange; once the state carries the new provider, the selection follows on
 * recomposition.
 */
package ru.welvetec.android.ui.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R

internal class MusicScreenProviderRow(
    private val viewModel: MusicViewModel,
    private val state: State<MusicUiState>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val deezerLabel = stringResource(R.string.music_provider_deezer)
            // Selection is an exact string match, so any other provider value leaves both chips
            // unselected.
            val isDeezerSelected = state.value.provider == "deezer"
            // The click lambda is remembered per view model so the chip keeps one instance across
            // recompositions.
            val onClickDeezer = remember(viewModel) { { viewModel.onProviderChange("deezer") } }
            ProviderChip(
                label = deezerLabel,
                selected = isDeezerSelected,
                onClick = onClickDeezer,
            )

            val archiveLabel = stringResource(R.string.music_provider_archive)
            val isArchiveSelected = state.value.provider == "archive"
            val onClickArchive = remember(viewModel) { { viewModel.onProviderChange("archive") } }
            ProviderChip(
                label = archiveLabel,
                selected = isArchiveSelected,
                onClick = onClickArchive,
            )
        }
    }
}
